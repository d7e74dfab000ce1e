/*
 * Shows committed report-version log records filtered by the model, scenario, year and period
 * chosen in the header fields. When the page opens, the header is filled from the page's custom
 * parameters. Any change of a header member reloads the list, and setFilter then rebuilds the
 * filter from the current field values. Deleting takes two steps: delete asks for confirmation,
 * and confirmCallBack removes the matching records and reloads the list.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class RptVerLogListPlugin extends AbstractBaseListPlugin {

    private static final String BILLLISTTAP = "billlistap";

    /**
     * Dimension fields that depend on the model: they get single-member pickers in initialize and
     * are passed to the inherited model-change handling when the model changes.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Maps each of the three keys to SingleF7TypeEnum.LEAF and registers those pickers in one
        // call.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        long sceneId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("scenario"));
        long yearId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("year"));
        long periodId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("period"));
        // If the caller's model is not among the models the user has permission on, or no
        // permission set comes back, no field is filled and the list is not reloaded.
        Set<Long> modelIds = ModelUtil.getHasPermissionModels(this.getView());
        if (modelIds == null || !modelIds.contains(modelId)) {
            return;
        }
        // Only positive ids are written, so a parameter that converts to 0 leaves its field blank;
        // e.g. model 5 with year 0 sets the model but leaves year unset, and setFilter then
        // matches yearid 0.
        if (modelId > 0) {
            this.getModel().setValue("model", modelId);
        }
        if (sceneId > 0) {
            this.getModel().setValue("scenario", sceneId);
        }
        if (yearId > 0) {
            this.getModel().setValue("year", yearId);
        }
        if (periodId > 0) {
            this.getModel().setValue("period", periodId);
        }
        refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Both values are cast to DynamicObject, so every field that raises this event is expected
        // to hold a base-data reference; only the first change-set entry is read.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Picking the member that is already selected does nothing; if either side is null, as
        // when a field is cleared or first set, the change goes through.
        if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
            return;
        }
        // A model change passes the dependent dimension keys to the inherited handler before the
        // list is reloaded.
        if("model".equals(propName)){
            propertyChangedModelUse(new ArrayList<>(dimKeys));
        }
        refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        // All four conditions are joined with AND, and an unselected field becomes 0, so with only
        // a model chosen the list shows only records whose scene, year and period ids are 0.
        QFilter qFilter = new QFilter("modelid", "=", model == null ? 0L : model.getLong("id"));
        qFilter.and("sceneid", "=", scenario == null ? 0L : scenario.getLong("id"));
        qFilter.and("yearid", "=", year == null ? 0L : year.getLong("id"));
        qFilter.and("periodid", "=", period == null ? 0L : period.getLong("id"));
        e.getQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                refresh();
                break;
            case "btn_delete":
                delete();
                break;
            default:
                break;
        }
    }

    private void refresh() {
        BillList billList = (BillList) getView().getControl(BILLLISTTAP);
        // Clearing the selection after reloading stops rows picked before the reload from carrying
        // into a later delete.
        billList.refresh();
        billList.clearSelection();
    }

    private void delete() {
        BillList billList = (BillList) getView().getControl(BILLLISTTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // With nothing selected, the user only gets a tip and no confirmation is shown.
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要删除的日志。", "RptVerLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String tip = ResManager.loadKDString("您确认要删除选中的状态为“失败”的日志记录吗？", "RptVerLogListPlugin_1", "fi-bcm-formplugin", new Object[0]);
        ConfirmCallBackListener confirm = new ConfirmCallBackListener("DeleteConfirm", this);
        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, confirm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("DeleteConfirm".equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            BillList billList = (BillList) getView().getControl(BILLLISTTAP);
            // Selected rows are read again when the dialog closes, not captured when delete was
            // clicked.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (Objects.nonNull(selectedRows)) {
                List<Long> ids = Lists.newArrayListWithCapacity(selectedRows.size());
                for (ListSelectedRow selectedRow : selectedRows) {
                    // Primary keys are cast to Long, so the list's key must be a long id.
                    ids.add((Long) selectedRow.getPrimaryKeyValue());
                }
                // Only selected records whose status is "2" are removed; selected records with any
                // other status are kept without any message.
                QFilter qFilter = new QFilter("id", "in", ids).and("status", "=", "2");
                DeleteServiceHelper.delete("bcm_commitrptverlog", qFilter.toArray());
                refresh();
            }
        }
    }
}
