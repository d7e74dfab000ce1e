/*
 * Drives the edit form for a reporting task. Before binding, it reads the model id from the show
 * parameters, clones an existing task when the operation is copy, and stores a
 * template-to-cycle-table map in the page cache. It then uses that map to fill each report row's
 * cycletable, both at bind time and whenever a row's template changes. The F7 lookups for
 * scenario, scheme and template are all limited to the current model. Scheme changes set jqtype,
 * reportdatatype and periodtype and their enablement and visibility, and the importtpl operation
 * rebuilds the report rows from the scheme's sheet mappings, asking for confirmation first when
 * rows already exist.
 */
package kd.fi.bcm.formplugin.regularreport;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.ReportDataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class ReportingTaskFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Page-cache key for the serialized Map<Long, String> from template id to cycle-table text;
     * beforeBindData writes it and both beforeBindData and propertyChanged read it back.
     */
    private static final String CACHE_TEMPLATE_DIS_CYCLETABLE = "templatediscycletable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scenario = getView().getControl("scenario");
        scenario.addBeforeF7SelectListener(this);
        BasedataEdit scheme = getView().getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
        BasedataEdit template = getView().getControl("basedatafield");
        template.addBeforeF7SelectListener(this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer to the importtpl confirmation raised in beforeDoOperation rebuilds the
        // rows; No leaves the existing rows untouched.
        if ("importtpl".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            batchCreateNewEntry();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // Every lookup filter below depends on the model id, so without a model all three lookups
        // are cancelled with a tip.
        if (model == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        List<QFilter> customQFilters = event.getCustomQFilters();
        customQFilters.add(new QFilter("model.id", "=", getModelId()));
        switch (name) {
            case "scheme":
                // Scheme lookup shows only schemes whose datasource is regularreport and whose
                // status is "1".
                customQFilters.add(new QFilter("datasource", "=", "regularreport"));
                customQFilters.add(new QFilter("status", "=", "1"));
                break;
            case "basedatafield":
                customQFilters.add(new QFilter("templatetype", "!=", TemplateTypeEnum.MSN.getType() + ""));
                DynamicObjectCollection reportEntry = getModel().getEntryEntity("reportentry");
                // Collects the template ids already used in report rows so the same template
                // cannot be chosen twice.
                List<Long> listRowIds = reportEntry.stream().map(e -> e.getLong("basedatafield.id")).collect(Collectors.toList());
                List<Long> noPermIds = getNoPermIds();
                // The restricted ids come first, then the ids in use; for example, rows holding
                // templates 10 and 11 plus restricted template 12 give the filter id not in [12,
                // 10, 11].
                noPermIds.addAll(listRowIds);
                if (!CollectionUtils.isEmpty(noPermIds)) {
                    customQFilters.add(new QFilter("id", "not in", noPermIds));
                }
                event.getFormShowParameter().setCustomParam("showAll", "Y");
                break;
            case "scenario":
                // Hides the scenario whose number is exactly "Scenario".
                customQFilters.add(new QFilter("number", "!=", "Scenario"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The number is locked only when the form is opened in edit status; afterDoOperation
        // applies the same lock after a successful save.
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus())) {
            getView().setEnable(false, "number");
        }
        // Binding fires no property-change event, so the scheme rules are applied here to the
        // loaded scheme.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        schemeChanged(scheme);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The model id arrives as a string custom parameter and must be numeric, because
        // Long.valueOf parses it further down.
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        getPageCache().put("model", modelId);
        model.setValue("model", modelId);
        Object operation = formShowParameter.getCustomParam("operation");
        // Copy mode loads the selected task, clones it, prefixes its number (for example "T01"
        // becomes "COPY_T01"), sets enable to '0' and makes the clone the form's new data.
        if ("copy".equals(operation)) {
            Object selectedRowId = formShowParameter.getCustomParam("selectedRowId");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRowId, "bcm_reporting_task");
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
            clone.set("number", "COPY_" + dynamicObject.getString("number"));
            clone.set("enable", Character.valueOf('0'));
            model.createNewData(clone);
        }
        // The map is rebuilt on every bind, so each opening of the form reflects the current
        // cycle-table details for the model.
        getPageCache().remove(CACHE_TEMPLATE_DIS_CYCLETABLE);
        Map<Long, String> tmplDisCtDetail = CycleTablesServiceHelper.getTmplDisCtDetail(Long.valueOf(modelId));
        getPageCache().put(CACHE_TEMPLATE_DIS_CYCLETABLE, ObjectSerialUtil.toByteSerialized(tmplDisCtDetail));
        DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("reportentry");
        for (DynamicObject entry : reportEntry) {
            if (getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE) != null) {
                Map<Long, String> cacheMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE));
                long id = entry.getLong("basedatafield.id");
                // Rows whose template id has no entry in the map keep whatever cycletable value
                // they already hold.
                if (cacheMap.get(id) != null) {
                    entry.set("cycletable", cacheMap.get(id));
                }
            }
        }
        // Resets the changed flag so that the values set during binding are not treated as user
        // edits.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("basedatafield".equals(e.getProperty().getName())) {
            // Only the first entry of the change set is handled, and its row index says which
            // report row to update.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // Clearing a row's template also clears that row's cycletable.
            if (newValue == null) {
                getModel().setValue("cycletable", "", rowIndex);
                return;
            }
            if (getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE) != null) {
                Map<Long, String> cacheMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE));
                long id = ((DynamicObject) newValue).getLong("id");
                // If the map has no entry for the chosen template id, the lookup returns null and
                // that null is written to cycletable.
                getModel().setValue("cycletable", cacheMap.get(id), rowIndex);
            }
        } else if ("reportdatatype".equals(e.getProperty().getName())) {
            setReportDocRuleVisible();
        } else if ("scheme".equals(e.getProperty().getName())) {
            // A new scheme value re-runs the same field rules that are applied at bind time.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            schemeChanged((DynamicObject) newValue);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("importtpl".equals(operateKey)) {
            // With existing rows the rebuild waits for the confirm answer handled in
            // confirmCallBack; with an empty entry it runs at once.
            if (getModel().getEntryRowCount("reportentry") > 0) {
                getView().showConfirm(ResManager.loadKDString("是否清空报表并根据报送方案自动填充？", "CM-C-513372", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("importtpl", this));
            } else {
                batchCreateNewEntry();
            }
        }
    }

    /**
     * Replaces every report row with the templates mapped to the chosen scheme in
     * bcm_issheetmapping, ordered by seqnum; with no scheme it returns before deleting anything,
     * and an empty query result leaves the entry empty. Setting basedatafield on row i fires
     * propertyChanged, which fills that row's cycletable from the cache.
     */
    private void batchCreateNewEntry() {
        IDataModel model = getModel();
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        if (scheme == null) {
            return;
        }
        model.deleteEntryData("reportentry");
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_issheetmapping", "template",
                new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) }, "seqnum asc");
        if (!collection.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("reportentry", collection.size());
            for (int i = 0; i < collection.size(); i++) {
                this.getModel().setValue("basedatafield", collection.get(i).get("template"), i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful Save locks the number; failed saves and other operations leave it
        // editable.
        if (args.getOperationResult() != null) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            if (args.getSource() instanceof Save && isSuccess) {
                getView().setEnable(false, "number");
            }
        }

    }

    private List<Long> getNoPermIds() {
        // Model managers have no restricted templates and get an empty, growable list that
        // beforeF7Select then appends to.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (modelManager) {
            return new ArrayList<>(16);
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
        // Otherwise the template ids filed under key "1" in the user's permission map for the
        // model are treated as not permitted.
        return map.get("1");
    }

    /**
     * Shows reportdocrule only when the set parsed from the reportdatatype value contains
     * ReportDoc.
     */
    private void setReportDocRuleVisible() {
        String reportDataType = (String) this.getModel().getValue("reportdatatype");
        Set<ReportDataTypeEnum> reportDataTypeEnums = ReportDataTypeEnum.getReportDataTypeEnums(reportDataType);
        getView().setVisible(reportDataTypeEnums.contains(ReportDataTypeEnum.ReportDoc), "reportdocrule");
    }


    //方案改变, 设置字段的状态
    private void schemeChanged(DynamicObject scheme) {
        // The first branch applies only when the scheme exists, carries a jqtype property, and
        // that jqtype passes isWebOrNvWare.
        if (scheme != null && scheme.containsProperty("jqtype") && JqTypeEnum.isWebOrNvWare(scheme.getString("jqtype"))) {
            //系统内置或NV方式: 取方案的取数方式, 上报数据类型固定为报表数据并隐藏
            this.getModel().setValue("jqtype", scheme.getString("jqtype"));
            //上报数据类型
            this.getModel().setValue("reportdatatype", ReportDataTypeEnum.ReportData.getValue());
            String jqSchemeType = scheme.getString("jqschemetype");
            //方案名称有值时, 周期取方案的周期类型并锁定
            String jqSchemeName = scheme.getString("jqschemename");
            // A blank scheme name leaves periodtype editable; otherwise periodtype is copied from
            // jqschemetype and locked.
            if (StringUtils.isBlank(jqSchemeName)) {
                getView().setEnable(Boolean.TRUE, "periodtype");
            } else {
                //周期
                this.getModel().setValue("periodtype", jqSchemeType);
                getView().setEnable(Boolean.FALSE, "periodtype");
            }
            // Report data type and export path are hidden in this branch because their values are
            // fixed by the scheme.
            getView().setVisible(Boolean.FALSE, "reportdatatype", "exportpath");
        } else {
            // The reset to the Client type happens only when the model defines a jqtype property.
            if (getModel().getProperty("jqtype") != null) {
                //否则就默认客户端的方式
                getModel().setValue("jqtype", JqTypeEnum.Client.getValue());
                getView().setEnable(Boolean.TRUE, "periodtype");
                getView().setVisible(Boolean.TRUE, "reportdatatype", "exportpath");
            }
        }

        // Runs last so that reportdocrule visibility matches any reportdatatype value set above.
        this.setReportDocRuleVisible();
    }

}
