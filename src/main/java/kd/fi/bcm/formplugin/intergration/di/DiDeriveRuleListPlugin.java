/*
 * Drives the list of special conversion rules (entity di_deriverule) for one model, scheme and
 * template catalog. The user picks a model and then a scheme, and setFilter limits the list to
 * that scheme and to the catalog node id kept in the page cache under "focusnodeid". Toolbar
 * buttons open the add/edit form, export the selected rows, open an import form, or enable,
 * disable or delete the selected rows after a confirm dialog. Saves and deletes run inside a
 * transaction and write an operation log. Each refresh clears the selection and recomputes the
 * scheme write permission, which turns the editing buttons on or off.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * DiDeriveRuleListPlugin
 * 特殊转换规则
 *
 */
public class DiDeriveRuleListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {

    private static final String ctl_treeviewap = "treeviewap";
    /**
     * Key of the list control that every selection, refresh and hyperlink lookup in this class
     * reads.
     */
    private static final String ctl_billlistap = "billlistap";

    /**
     * 方案字段标识
     */
    private static final String ctl_discheme = "scheme";
    /**
     * Key of the model field. Changing it clears the scheme field, so the scheme selector always
     * follows the model.
     */
    private static final String ctl_model = "model";


    @Override
    public void initialize() {
        super.initialize();

        // Binds the filter bar to the di_deriverule entity so its filter fields come from that
        // entity.
        initContainer();
    }

    /**
     * 过滤条初始化
     */
    private void initContainer() {
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId("di_deriverule");
        fc.setTitle(new LocaleString(ResManager.loadKDString("特殊转换规则列表", "DiDeriveRuleListPlugin_6", "fi-bcm-formplugin", new Object[0])));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The scheme field may be absent from the form, so the F7 listener is only added when the
        // control exists. beforeF7Select then narrows the schemes offered.
        BasedataEdit bdEdit = this.getControl(ctl_discheme);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }

        BillList billList = this.getControl(ctl_billlistap);
        // Clicks on list hyperlinks reach hyperLinkClick, which opens the rule in the edit form.
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //放入变量中，作为是否显示所有清单数据的标志
        getPageCache().put("showall", "true");
        this.refreshBillByUserSelect(Collections.emptyList(), false);
        // With no model or scheme chosen, the method stops here: the list is not refreshed, the
        // permission check is skipped and the version is left unset.
        if (getModel().getValue(ctl_model) == null || getModel().getValue(ctl_discheme) == null) {
            return;
        }
        this.refreshBillList();

        // The instanceof test guards the cast. The version field shows the scheme's versionnumber,
        // the same way propertyChanged sets it when the scheme changes.
        if (getModel().getValue(ctl_discheme) instanceof DynamicObject) {
            getModel().setValue("version", ((DynamicObject) getModel().getValue(ctl_discheme)).getString("versionnumber"));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the platform's default opening of the clicked record. The click is
        // handled by hyperLinkClick instead.
        args.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Turns on column filtering and sorting for every list column.
        args.getListColumns().forEach(e -> {
            e.setColumnFilter(true);
            e.setColumnOrder(true);
        });
    }

    /**
     * 必录项校验
     *
     * @return
     */
    public boolean validate() {
        // An empty Optional means every required field is filled. Otherwise the message is shown
        // and the caller stops.
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(this.getModel());
        if (showTipMesg.isPresent()) {
            this.getView().showTipNotification(showTipMesg.get());
            return false;
        }
        return true;
    }

    /**
     * 按钮操作
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar button, refresh included, is blocked while a required field is empty.
        // Unknown item keys fall through to the default branch and do nothing.
        if (!this.validate()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                // A null rule id opens the edit form in add mode rather than for an existing rule.
                actionAddNew(null);
                break;
            case "btn_delete":
                this.actionDelete();
                break;
            case "btn_import":
                this.importRules();
                break;
            case "btn_export":
                this.exportRules();
                break;
            case "btn_enable":
                this.actionStatus(Boolean.TRUE);
                break;
            case "btn_disable":
                this.actionStatus(Boolean.FALSE);
                break;
            case "btn_refresh":
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    private void importRules() {
        // Checks the scheme before the casts below, which would fail on a null value.
        if (this.getModel().getValue(ctl_discheme) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DiDeriveRuleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long schemeId = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getLong("id");
        String schemeName = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getString("name");
        // Opens a modal import form and passes it the scheme id, scheme name and model number.
        // Closing it fires importCloseCallBack, and closedCallBack then refreshes the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_deriveruleimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("特殊转换规则导入失败。", "DiDeriveRuleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("schemeName", schemeName);
        showParameter.setCustomParam("modelNumber", MemberReader.findModelNumberById(getModelId()));
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    private void exportRules() {
        // Only the selected rows are exported. validateSelected returns false and shows a tip when
        // nothing is selected.
        if (this.validateSelected()) {
            Long schemeid = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getLong("id");
            String schemeName = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getString("name");
            BillList billList = this.getView().getControl(ctl_billlistap);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            IDIExportService exportService = new DIDeriveRuleExportImp();
            // DIDeriveRuleExportImp builds the workbook from the scheme id and the primary keys of
            // the selected rows.
            XSSFWorkbook workbook = exportService.exportData(schemeid, rows.getPrimaryKeyValues());
            try {
                // The file name is the localized pattern filled with the scheme name, e.g. scheme
                // "S1" gives "S1_特殊转换规则导出". The written file is then offered for download.
                String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_特殊转换规则导出", "DiDeriveRuleListPlugin_14", "fi-bcm-formplugin", new Object[0]), schemeName));
                downloadFile(url, "di_derive_rule_list", "1G2FW/G3YIL8");
            } catch (IOException e) {
                log.error(e.getMessage());
                throw new KDBizException(ResManager.loadKDString("导出失败。", "DiDeriveRuleListPlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 刷新清单列表
     */
    public void refreshBillList() {
        BillList billList = this.getControl(ctl_billlistap);
        // The selection is cleared after the refresh so a later delete or status change cannot act
        // on rows from before it. The write permission is then checked again for the current
        // scheme.
        billList.refresh();
        billList.clearSelection();
        this.checkAndSetWritePermission();
    }

    /**
     * 新增或修改
     */
    private void actionAddNew(Long deriveRuleId) {

        // The catalog id comes from the page cache and is converted by LongUtil.toLong before it
        // is sent to the edit form.
        String catalogId = getPageCache().get("focusnodeid");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_deriverule_edit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("templatecatalog", LongUtil.toLong(catalogId));
        formShowParameter.setCustomParam("scheme", getSchemeId());
        formShowParameter.setCustomParam("deriveRuleId", deriveRuleId);
        formShowParameter.setParentPageId(getView().getPageId());

        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);

        // Form status follows write permission and rule id. With permission, a null id gives
        // ADDNEW and an id gives EDIT. Without permission the form opens in VIEW whatever the id.
        Boolean flag = DIIntegrationUtil.isWriteSchemePerm(getSchemeId(), getModelId());

        if (deriveRuleId == null && flag) {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        } else if (deriveRuleId != null && flag) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        // The caption names the add or the edit operation, chosen by whether a rule id was passed.
        formShowParameter.setCaption(String.format(ResManager.loadKDString("特殊规则%s", "DiDeriveRuleListPlugin_7", "fi-bcm-formplugin", new Object[0]), deriveRuleId == null ? OpItemEnum.ADD.getName() : OpItemEnum.BTN_EDIT.getName()));
        // Closing the edit form fires refreshBill, and closedCallBack then reloads the list.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshBill"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * 确保选中了要操作的记录
     *
     * @return
     */
    private boolean validateSelected() {
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // A null or empty selection shows a tip for 1500 ms and returns false.
        if (rows != null && rows.size() >= 1) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录。", "DiDeriveRuleListPlugin_8", "fi-bcm-formplugin", new Object[0]), 1500);
        return false;
    }

    /**
     * 删除前需要进行确认
     */
    public void actionDelete() {
        if (this.validateSelected()) {
            // Nothing is deleted here. The confirm dialog's callback id delete_confirm routes the
            // answer to deleteConfirm through confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？",
                "ISSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("delete_confirm", this));
        }
    }

    /**
     * 启用或禁用
     *
     * @param enable
     */
    public void actionStatus(boolean enable) {
        if (this.validateSelected()) {
            BillList billList = this.getControl(ctl_billlistap);
            // Loads only the selected records, with the fields needed to change the status and
            // write the log.
            QFilter qf = new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues());
            DynamicObject[] docs = BusinessDataServiceHelper.load("di_deriverule", "id,number,status,modifier,modifytime", qf.toArray());
            List<DynamicObject> updates = new ArrayList<>(docs.length);
            for (DynamicObject doc : docs) {
                // The XOR is true only when the current status differs from the target. For
                // example, an enabled rule (true) with enable = true gives false and is skipped,
                // while a disabled rule (false) with enable = true gives true. Status is written
                // back as "1" or "0".
                if (doc.getBoolean("status") ^ enable) {// 只处理状态需要变更的记录
                    doc.set("status", enable ? "1" : "0");
                    updates.add(doc);
                }
            }
            OpItemEnum opItemEnum = enable ? OpItemEnum.ENABLE : OpItemEnum.DISABLE;
            // When no selected rule needs a change, a "nothing to enable/disable" tip is shown and
            // no transaction is opened.
            if (updates.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("无可%s的数据。", "DiDeriveRuleListPlugin_9", "fi-bcm-formplugin", new Object[0]), opItemEnum.getName()));
                return;
            }
            // TX.required runs the save inside a transaction. On any exception a FAIL log is
            // written, the transaction is marked for rollback and a KDBizException carrying the
            // cause's message is thrown.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
                    // The log entry lists the numbers of the changed rules joined by commas.
                    writeOperationLog(opItemEnum.getName(), DynUtils.joinString(",", "number", updates), null, ResultStatusEnum.SUCCESS.getName());
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "DiDeriveRuleListPlugin_11", "fi-bcm-formplugin", new Object[0]), opItemEnum.getName()));
                    this.refreshBillList();
                } catch (Exception e) {
                    writeOperationLog(opItemEnum.getName(), DynUtils.joinString(",", "number", updates), null, ResultStatusEnum.FAIL.getName());
                    log.error(e);
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadKDString("特殊规则转换启用或禁用失败原因：%s。", "DiDeriveRuleListPlugin_10", "fi-bcm-formplugin", e.getMessage()));
                }
            }
        }
    }

    /**
     * 设置过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        String catalogId = getPageCache().get("focusnodeid");
        // The list shows only the rules of the current scheme that sit under the focused catalog
        // node.
        QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
        qFilter.and("templatecatalog", "=", LongUtil.toLong(catalogId));
        e.getQFilters().add(qFilter);
    }

    /**
     * 确认回调
     *
     * @param mbce
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        // deletecatalog_confirm leads to deletecatalog, which does nothing. Only delete_confirm
        // deletes rules.
        switch (callBackId) {
            case "deletecatalog_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deletecatalog();
                }
                break;
            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deleteConfirm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // The edit form and the import form both return here, and both cases reload the list.
        if ("refreshBill".equals(actionId)) {
            this.refreshBillList();
        } else if ("importCloseCallBack".equals(actionId)) {
            this.refreshBillList();
        }
    }

    /**
     * 删除目录，当前不做任何处理
     *
     * @return
     */
    public String deletecatalog() {
        // Returns null and does no work.
        return null;
    }

    /***
     * 确认删除方法
     */
    public void deleteConfirm() {

        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] ids = rows.getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", ids);
        // Reads the current status of the selected rules from the database instead of the list
        // row.
        DynamicObjectCollection query = QueryServiceHelper.query("di_deriverule", "id,name,number,status", qf.toArray());

        // Any enabled rule blocks the whole delete. For example, with A enabled and B disabled
        // selected, the tip names A and neither rule is deleted.
        List<String> collect = query.stream().filter(e -> e.getBoolean("status")).map(e -> e.getString("number")).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("记录“%s”已启用，无法删除。", "DiDeriveRuleListPlugin_1", "fi-bcm-formplugin", new Object[0]), String.join(",", collect)));
            return;
        }

        // Primary keys are converted to Long through their string form before being passed to
        // DeleteServiceHelper.
        List<Long> idlist = new ArrayList<>(10);
        for (Object id : ids) {
            idlist.add(Long.valueOf(id.toString()));
        }

        try (TXHandle tx = TX.required()) {
            try {
                // The delete and one log entry per selected row run in the same transaction. On
                // failure each row gets a failure log, the transaction is marked for rollback and
                // the exception is rethrown as a KDBizException.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("di_deriverule"), idlist.toArray(new Long[0]));
                rows.forEach(r -> writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除成功。", "DiDeriveRuleListPlugin_2", "fi-bcm-formplugin", new Object[0])));
            } catch (Exception e) {
                rows.forEach(r -> writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除失败。", "DiDeriveRuleListPlugin_3", "fi-bcm-formplugin", new Object[0])));
                tx.markRollback();
                log.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("特殊转换规则删除失败原因：%s。", "DiDeriveRuleListPlugin_4", "fi-bcm-formplugin", new Object[0]), e));
            }
        }

        // The refresh and the success message come only after the transaction block has closed
        // without an exception.
        this.refreshBillList();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (ctl_discheme.equals(key)) {
            // A model id of 0 means no model is chosen, so the scheme picker is cancelled and a
            // tip is shown for 3000 ms.
            if (this.getModelId() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The scheme picker offers only schemes of the current model whose catalog type is
            // "2", minus the schemes the current user has no permission for.
            QFilter qf = new QFilter(ctl_model, "=", this.getModelId()).and("templatecatalog.type", "=", "2").and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Version is a plain text value that this method sets itself. Returning here keeps it away
        // from the DynamicObject casts below and stops its own updates from re-entering the
        // switch.
        if ("version".equals(key)) {
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        switch (key) {
            case ctl_model:
                // Reacts only when the new model has a different primary key from the old one.
                // Clearing the scheme fires propertyChanged again for the scheme field, which
                // resets the version.
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    this.getModel().setValue(ctl_discheme, null);
                    this.propertyChangedDimUse(ctl_model, newValue, false, false);
                    this.propertyChangedModelUse(Collections.emptyList());
                    this.refreshBillList();
                }
                break;
            case ctl_discheme:
                // Without a model the scheme change only shows a tip, but the list is still
                // refreshed below.
                if (getModelId() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                } else {
                    if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                        this.propertyChangedUse(ctl_discheme, newValue, false, false);
                    }
                    // The version field follows the chosen scheme's versionnumber, or becomes
                    // empty when the scheme is cleared.
                    if (newValue != null) {
                        this.getModel().setValue("version", newValue.getString("versionnumber"));
                    } else {
                        this.getModel().setValue("version", "");
                    }
                }

                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        BillList list = this.getControl(ctl_billlistap);
        // The focused row's primary key opens that rule in the edit form, in EDIT or VIEW status
        // depending on write permission.
        Long id = (Long) list.getFocusRowPkId();
        this.actionAddNew(id);
    }

    private Boolean checkAndSetWritePermission() {
        // Returns false and leaves the buttons as they are when the model or scheme is not set.
        if (this.getModel().getValue(ctl_model) == null || this.getModel().getValue(ctl_discheme) == null) {
            return false;
        }

        Long modelId = this.getModelId();
        Long schemeId = this.getSchemeId();
        Boolean hasWritePermission = DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId);
        // Enables or disables the editing buttons according to the write permission on the current
        // scheme.
        this.getView().setEnable(hasWritePermission, new String[]{"btn_addnew", "btn_delete", "btn_import", "btn_enable", "btn_disable", "ctl_billlistap"});
        return hasWritePermission;
    }

}
