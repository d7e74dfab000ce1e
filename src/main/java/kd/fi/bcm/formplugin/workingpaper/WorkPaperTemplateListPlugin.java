/*
 * Runs a list page of report templates for one model. The page filters rows by model, template
 * type and per-user permission, and it handles the toolbar actions: add, refresh, copy, delete,
 * enable or disable, reorder and versioning. Clicking a row's hyperlink opens the template in an
 * editing tab. The page cache carries shared state: "KEY_MODEL_ID" holds the current model, which
 * validator requires before any toolbar or property event is handled; "readOnly" holds ids written
 * by the permission filter; "read" is a flag passed to the editing page. Forms opened here
 * register close-callback ids that closedCallBack routes on, deletion goes through a confirm
 * dialog handled in confirmCallBack, and most actions write operation-log entries.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * <p>
 * 工作底稿模板列表界面插件
 * </p>
 */
public class WorkPaperTemplateListPlugin extends AbstractBaseListPlugin {

    /**
     * Holds the list control key; the same value is also held by the lowercase constant below, and
     * different methods use one or the other.
     */
    private static final String BILLLISTAP = "billlistap";

    private static final String billlistap = "billlistap";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String NAME = "name";
    private static final String NUMBER = "number";

    private static final String STR_MODEL = "model";

    /**
     * Close-callback id of the template editing tab; closedCallBack refreshes the list when that
     * tab closes.
     */
    private static final String PROCESS_CLOSED_CALLLBACK = "processClosedCallBack";

    /**
     * Close-callback id of the version list dialog; closedCallBack uses it to open the version the
     * dialog returns.
     */
    private static final String BTN_VERSION = "btn_version";

    private static final String GROUP = "group";

    /**
     * These helpers return localized operation and status labels that are passed to
     * writeOperationLog as the action name and the outcome.
     */
    private static String getOperationDel() {
        return ResManager.loadKDString("删除", "WorkPaperTemplateListPlugin_1", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("复制", "WorkPaperTemplateListPlugin_2", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationView() {
        return ResManager.loadKDString("查看", "WorkPaperTemplateListPlugin_3", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationDisadle() {
        return ResManager.loadKDString("禁用", "WorkPaperTemplateListPlugin_4", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationAdle() {
        return ResManager.loadKDString("启用", "WorkPaperTemplateListPlugin_5", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "WorkPaperTemplateListPlugin_6", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "WorkPaperTemplateListPlugin_7", FI_BCM_FORMPLUGIN);
    }


    /**
     * Binds the list to the "bcm_templateentity" form so its rows load that entity, and re-checks
     * button permissions on every row click.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setBillFormId("bcm_templateentity");
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                checkTmpAuth(evt);
            }
        });
    }

    /**
     * Model managers always get the delete, enable and disable buttons. For any other user, the
     * buttons are disabled when the clicked selection contains at least one id from the cached
     * read-only list.
     */
    private void checkTmpAuth(ListRowClickEvent evt) {
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (!modelManager){ // 模型管理员给所有权限
            ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
            if (isReadOnly(rows)){
                getView().setEnable(Boolean.valueOf(false),"btn_delete", "btn_enable", "btn_disable");
                return;
            }
        }
        getView().setEnable(Boolean.valueOf(true),"btn_delete", "btn_enable", "btn_disable");
    }

    /**
     * Routes toolbar clicks to itemClick and installs the hyperlink handler that opens a
     * template's editing tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BillList billList = this.getView().getControl(billlistap);
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent event) {
                BillList list = (BillList) event.getSource();
                // The "readOnly" id list is written by getPermClassFilter during list filtering,
                // so it reflects the latest permission map.
                String readOnly = WorkPaperTemplateListPlugin.this.getPageCache().get("readOnly");
                if (null != readOnly) {
                    List<Long> onlyRead = (List<Long>) SerializationUtils.fromJsonString(
                            WorkPaperTemplateListPlugin.this.getPageCache().get("readOnly"), List.class);
                    // Any "read" flag left over from an earlier click is cleared first, so a
                    // read-only template does not make the next opened template read-only.
                    if(!StringUtils.isEmpty(WorkPaperTemplateListPlugin.this.getPageCache().get("read"))){
                        WorkPaperTemplateListPlugin.this.getPageCache().remove("read");
                    }
                    // The "read" flag set here is passed to the editing page by
                    // openTemplateProcessPage in its custom parameters.
                    if (onlyRead.contains(list.getFocusRowPkId())) {
                        WorkPaperTemplateListPlugin.this.getPageCache().put("read", "true");
                    }
                }
                // Loads the focused row's full entity so it can be converted to a TemplateModel
                // for the editing tab.
                DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
                handleOpenProcess(dyna);
            }
        });
    }

    /**
     * Returns true as soon as any selected row's key appears in the cached read-only list. With no
     * cache entry or no match, it returns false.
     */
    private boolean isReadOnly(ListSelectedRowCollection dys){
        String readOnly = getPageCache().get("readOnly");
        if(null != readOnly){
            List<Long> onlyRead = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("readOnly"), List.class);
            for (ListSelectedRow dy : dys) {
                if(onlyRead.contains(dy.getPrimaryKeyValue())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the list's hyperlink handling with a permission check and a view-log entry.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the list's default hyperlink action; the tab is opened by the listener
        // registered in registerListener.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        // A template can be barred after the list was loaded, so the clicked row is checked
        // against a fresh no-permission list rather than against the displayed rows.
        List<Long> noPermIds = getNoPermList();
        if(noPermIds!=null) {
            if (noPermIds.contains(currentRow.getPrimaryKeyValue())){
                throw new KDBizException(ResManager.loadKDString("该模板已设置无权不能打开，请点击刷新。","WorkPaperTemplateListPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]));
            }
        }
        writeOperationLog(getOperationView(), currentRow.getNumber(), currentRow.getName(),getOperationStstusSuccess());
    }

    /**
     * Super users and users with root permission on the model get an empty list, so nothing is
     * barred for them. For other users, the ids under key "1" of the permission map are returned.
     */
    private List<Long> getNoPermList(){
        boolean  superUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!superUser&&!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(this.getModelId()))){
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            List<Long> noPermIds = map.get("1");
            return noPermIds;
        }
        return new ArrayList<>();
    }


    /**
     * Takes the model from the user's saved selection. Without one, the list is emptied and the
     * user is told the model does not exist.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "modelbd");
        if (StringUtils.isEmpty(modelId)) {
            BillList billList = this.getView().getControl(billlistap);
            FilterParameter fParameter = billList.getFilterParameter();
            // A filter that can never match, so the list shows no rows while no model is chosen.
            fParameter.getQFilters().add(new QFilter("1", "!=", "1", true));
            billList.setFilterParameter(fParameter);
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        // Sets the model field, then stores the model id in the page cache and refreshes the list
        // via modelChange.
        getModel().setValue(STR_MODEL, modelId);
        modelChange(modelId);
    }

    /**
     * The cached model id is what validator, openFormPage, confirmCallBack and the editing tab
     * read, so it must be stored before the refresh.
     */
    private void modelChange(String modelid) {
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        refreshBill(Long.parseLong(modelid));
    }

    /**
     * Replaces the list's filter parameter with model plus template type "2", clears the selection
     * so stale rows cannot be acted on, and reloads. The setFilter handler below adds its own
     * conditions to the query.
     */
    private void refreshBill(long modelid) {

        // 过滤
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("templatetype", "=", "2");
        fp.setFilter(filter);
        BillList billList = getControl(billlistap);
        billList.setFilterParameter(fp);
        billList.setClearSelection(true);
        billList.refresh();

    }


    /**
     * Guards every property change and toolbar click: without a model id in the page cache, it
     * shows a notice and returns false.
     */
    @Override
    protected boolean validator() {
        String modelid = this.getPageCache().get("KEY_MODEL_ID");

        if (StringUtils.isEmpty(modelid)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return false;
        }

        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!validator()) {
            return;
        }
        // 数据状态改变的标识
        String key = e.getProperty().getName();
        switch (key) {
            case "model":
                String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
                // A cleared model field is put back to the cached model, so the page never stays
                // without a model.
                if (modelId == null) { // 选择清空了
                    getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
                    return;
                }
                // Choosing the model that is already active causes no refresh.
                if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                // Saves the new choice as the user's selection before the list switches to it.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                modelChange(modelId);
                break;
            default:
                break;

        }
    }

    /**
     * Each toolbar key goes to its action, but only after validator confirms a model is cached.
     * Enable and disable share one handler that tells them apart by key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                this.openFormPage();
                break;
            case "btn_refresh":
                refreshBill(getModelId());
                break;
            case "btn_delete":
                deleteTemplate();
                break;
            case "btn_copy":
                // 复制模板
                copyTemplate();
                break;
            case "btn_enable":
            case "btn_disable":
                statusControl(key);
                break;
            case "btn_template_order":
                showTemplateOrderView();
                break;
            case "btn_version":
                versionReportTpl();
                break;
            default:
                break;
        }
    }
    /**
     * Opens the version list for exactly one selected template. No selection, several selections,
     * or a template missing from the database each produce a notice instead.
     */
    public void versionReportTpl() {

        String loadKDString = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]);

        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(loadKDString);
            return;
        } else if (selectedRows.size() == 1) {
            // 查询模板
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_templateentity", "number, name, group",
                    QFilter.of("id = ?", primaryKeyValues[0]).toArray());

            if (tempSimple != null) {
                FormShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_tplversionlist");
                formShowParameter.setCustomParam(GROUP, tempSimple.getLong("group"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);


                String strVersion = ResManager.loadKDString("版本化", "TemplateListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);

                formShowParameter.setCaption(String.format(strVersion + "-%s %s ", tempSimple.getString(NUMBER), tempSimple.getString(NAME)));

                // When the dialog closes, closedCallBack receives the chosen version's key under
                // this id and opens it for editing.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_VERSION));
                this.getView().showForm(formShowParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("模板不存在，请刷新后重试。", "TemplateListPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "TemplateListPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));

        }
    }

    /**
     * Opens the drag-to-reorder dialog for the current model, passing the parent view's page id
     * when there is a parent. Its "refresh" callback returns a Boolean.
     */
    private void showTemplateOrderView(){
        String rootPageId = null;
        if(getView().getParentView()!=null){
            rootPageId = getView().getParentView().getPageId();
        }
        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_template_order_popup",
                ShowType.Modal,
                ResManager.loadKDString("工作底稿模板顺序（支持拖拽移动排序）", "WorkPaperTemplateListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]),
                new CloseCallBack(this, "refresh"), rootPageId, this.getPageCache().get("KEY_MODEL_ID")));
    }

    /**
     * Enables or disables the selected templates in one batch. An empty selection throws a
     * business exception.
     */
    private void statusControl(String key) {
        BillList billList = getControl(billlistap);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys == null || dys.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "WorkPaperTemplateListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        OperationResult operationResult = new OperationResult();
        // The bill count lets the result message report how many of the selected rows succeeded.
        operationResult.setBillCount(dys.size());
        TemplateModel.TplStatus tplStatus = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE : TemplateModel.TplStatus.DISABLE;
        // Loads the current status records keyed by template id; these supply the number and name
        // for the log and the rows to update.
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
        // TemplateUtil fills operationResult with the ids it updated successfully.
        TemplateUtil.updateReportStatus(tplStatus, templateStatus, operationResult,true, getModelId());
        // 写操作日志
        if(!templateStatus.isEmpty()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
            templateStatus.forEach((k, v) -> writeOperationLog(operation, v.getString(NUMBER), v.getString(NAME),
                    successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail()));
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
        refreshBill(getModelId());
    }


    /**
     * 复制模板
     */
    private void copyTemplate() {
        // Each selected template is copied with new ids, a "copy" suffix on its name and number,
        // the current user as creator and modifier, and a fresh group. The copies are saved only
        // when no suffixed number already exists in the model.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。", "WorkPaperTemplateListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
        if (tempObjs == null || tempObjs.length <= 0) {
            return;
        }
        List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
        List<String> numberList = new ArrayList<>(tempObjs.length);
        for (DynamicObject obj : tempObjs) {
            TemplateModel model = new TemplateModel();
            model.loadDynaObj2Model(obj);
            // Names and numbers longer than 56 characters are cut to 56 before the suffix is
            // added. For example, "ABC" becomes "ABCcopy", and a 60-character number becomes 56
            // characters plus "copy", which is 60.
            model.setName(model.getName().length()>56? model.getName().substring(0,56)+"copy":model.getName() + "copy");
            model.setNumber(model.getNumber().length()>56? model.getNumber().substring(0,56)+"copy":model.getNumber() + "copy");
            numberList.add(model.getNumber());
            // The template and its four entry collections get fresh global ids, so the copy shares
            // no primary keys with the source.
            model.setId(GlobalIdUtil.genGlobalLongId());
            model.getAreaRangeEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            model.getPageDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            model.getViewPointDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            model.getPagePropEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            Date time = new Date();
            model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
            model.setCreateTime(time);
            model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
            model.setModifyTime(time);
            DynamicObject newObj = model.genDynamicObject();
            // A new group id keeps the copy out of the source's group, which the version list is
            // opened with.
            newObj.set(GROUP, GlobalIdUtil.genGlobalLongId());
            saveObj.add(newObj);
        }
        // Suffixed numbers over 50 characters stop the whole copy before anything is saved. For
        // example, a 48-character number becomes 52 characters and throws.
        boolean isLarge = numberList.stream().anyMatch(e -> e.length() > 50);
        if (isLarge) {
            throw new KDBizException(String.format(ResManager.loadKDString("复制的数据编码位数超过长度（%1$s），请先修改编码。", "WorkPaperTemplateListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), 50));
        }
        QFilter qfnumber = new QFilter(NUMBER, "in", numberList);
        QFilter qfmodel = new QFilter("model", "=", getModelId());
        QFilter templatetypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getWPTypes());

        // Looks for the new numbers among this model's templates of any work-paper type.
        DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity", NUMBER, new QFilter[]{qfnumber, qfmodel , templatetypeFilter});
        // 判断当前复制过去的编码是否在目标中已经存在
        if (numberCol != null && numberCol.size() > 0) {
            List<String> tip = new ArrayList<>();
            for (DynamicObject num : numberCol) {
                tip.add(num.getString(NUMBER));
            }
            //记录失败日志
            for (int i = 0; i < tempObjs.length; i++) {
                // On a clash, every selected template is logged as a failed copy, and the
                // exception aborts before saving.
                writeOperationLog(getOperationCopy(), tempObjs[i].getString(NUMBER), tempObjs[i].getString(NAME), getOperationStstusFail());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("所选数据复制时会产生重复的编码“%s”，请先修改编码。", "WorkPaperTemplateListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]), String.join(",", tip)));
        }
        // saveObj is non-empty here because tempObjs had at least one element, and every copy
        // shares the first one's entity type.
        BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
        refreshBill(getModelId());
        for (int i = 0; i < tempObjs.length; i++) {
            writeOperationLog(getOperationCopy(), tempObjs[i].getString(NUMBER), tempObjs[i].getString(NAME), getOperationStstusSuccess());
        }
        getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "WorkPaperTemplateListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Loads the full entities of the selected rows. With no selection, it shows the given message
     * (when one is supplied) and returns null.
     */
    private DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    /**
     * Deletion needs a selection and all selected templates disabled. The actual delete runs in
     * confirmCallBack under the "deletetemplate" id, after the user confirms.
     */
    private void deleteTemplate() {
        BillList billList = this.getControl(billlistap);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys == null || dys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "WorkPaperTemplateListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // If even one selected template is enabled, the whole deletion is refused.
        boolean status = checkStatus(dys);
        if (status) {
            this.getView().showTipNotification(ResManager.loadKDString("启用状态的工作底稿模板不允许被删除，只允许删除禁用状态的工作底稿。", "WorkPaperTemplateListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否删除？", "WorkPaperTemplateListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletetemplate", this));
    }

    /**
     * Returns true when any selected template's status is "1"; a null status map counts as none.
     */
    private boolean checkStatus(ListSelectedRowCollection dys) {
        // 获取模板状态
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
        if (templateStatus == null) {
            return false;
        }
        for (Map.Entry<Long, DynamicObject> entry : templateStatus.entrySet()) {
            if ("1".equals(entry.getValue().getString("status"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the cached model id for every confirm callback, before checking which dialog answered.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        // Deletion only proceeds on the "deletetemplate" callback with a positive answer.
        // Otherwise nothing happens.
        if ("deletetemplate".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = this.getView().getControl(billlistap);
            // The selection is read again at confirmation time, so the ids are those selected when
            // the user answers.
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", ids);
            // Number and name are fetched before the delete so the log entries can still name the
            // removed templates.
            DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_templateentity", "id, number,name", new QFilter[]{filter});
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_templateentity"), ids);
            for (DynamicObject object : tempCollection) {
                // Every selected template is logged as deleted successfully after the delete call
                // returns.
                super.writeOperationLog(getOperationDel(), object.getString(NUMBER), object.getString(NAME), getOperationStstusSuccess());
            }
            // Evicts the deleted templates' cached models for this model so later lookups do not
            // return them.
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, ids);
            refreshBill(modelId);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkPaperTemplateListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the basic-info form for a new template under the model's merge work-paper catalog.
     * Model id 0 means no model and throws.
     */
    private void openFormPage() {
        if (this.getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "WorkPaperTemplateListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        JSONObject catalog = new JSONObject();
        // The catalog is passed as JSON with an empty name; only its id is looked up.
        catalog.put("id", getWpcatalogId());
        catalog.put(NAME, "");
        Map<Object, Object> customParams = new HashMap<>(16);
        customParams.put("modelId", this.getPageCache().get("KEY_MODEL_ID"));
        customParams.put("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        customParams.put("catalog", catalog.toJSONString());
        customParams.put("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());
        // When the form closes, closedCallBack gets the new template as a serialized string under
        // the "bcm_templateentity" id and opens its editing tab.
        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_templateentity", ShowType.Modal, ResManager.loadKDString("基本信息", "WorkPaperTemplateListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]),
                new CloseCallBack(this, "bcm_templateentity"), null, customParams));
    }

    /**
     * Finds the one catalog in the current model whose type is the work-paper catalog type and
     * whose number is the merge work-paper number.
     */
    private Long getWpcatalogId(){
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("catalogtype", "=", Character.valueOf(TemplateCatalogTypeEnum.WPCATALOG.getType()))
                .and(NUMBER, "=", TemplateCatalogEnum.MERGE_WP.getNumber());
        return BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id",qFilter.toArray()).getLong("id");
    }

    /**
     * Converts the loaded entity into a TemplateModel and opens its editing tab.
     */
    private void handleOpenProcess(DynamicObject dyna) {
        TemplateModel template = constructTemplateModel(dyna);
        openTemplateProcessPage(template);
    }

    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * Reuses an open tab for the same template when one exists. Otherwise it opens a new main-tab
     * page that carries the serialized template, the model id, the read flag and this list's page
     * id.
     */
    private void openTemplateProcessPage(TemplateModel template) {
        IFormView mainPageView = getView().getMainView();
        // 页面ID由列表页面ID和模板ID拼接，同一模板只打开一个页签
        String pageId = getView().getPageId() + template.getId();
        IFormView parentView = getView().getParentView();
        // Activates the existing tab and sends its actions with this response, so no second tab is
        // created.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            HashMap<Object, Object> customParams = Maps.newHashMap();
            customParams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            customParams.put("read", getPageCache().get("read"));
            customParams.put("List_entry", Boolean.TRUE);
            customParams.put("template_model", ObjectSerialUtil.toByteSerialized(template));
            customParams.put("listPageID", this.getView().getPageId());
            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(
                    "bcm_papertmpl_process",
                    ShowType.MainNewTabPage,
                    String.format(ResManager.loadKDString("编辑工作底稿模板-%s", "WorkPaperTemplateListPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]), template.getName()),
                    new CloseCallBack(this, PROCESS_CLOSED_CALLLBACK),
                    null,
                    customParams);

            // "_submaintab_" is the target container key for the new tab; setting the page id is
            // what lets the reuse check above find the tab later.
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            formShowParameter.setPageId(pageId);
            // Without a parent view, the tab is shown from this list. With one, it is shown from
            // the parent, and the parent's actions are sent along with this response.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
                getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            }
        }
    }
    /**
     * Dispatches on the close-callback id set when each form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "bcm_templateentity":
                if (evt.getReturnData() != null) {
                    String tempser = (String) evt.getReturnData();
                    TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
                    // With no break, this case falls through to the refresh below, so the list
                    // also reloads after the new tab opens.
                    openTemplateProcessPage(template);
                }
            case PROCESS_CLOSED_CALLLBACK:
                refreshBill(getModelId());
                break;
            case "refresh":
                if(returnData != null) {
                    // The order dialog returns a Boolean; only true shows the success message and
                    // reloads.
                    boolean isRefresh = (Boolean) returnData;
                    if (isRefresh) {
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("修改成功", "WorkPaperTemplateListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                        refreshBill(getModelId());
                    }
                }
                break;
            // The return data is the key of the chosen version's template. It is loaded, opened
            // for editing and logged as a versioning operation.
            case BTN_VERSION:
                if (returnData != null) {
                    DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData, "bcm_templateentity");
                    handleOpenProcess(dyna);
                    writeTemplateLog(getOperationVersion(), dyna, getOperationVersion().loadKDString(), getOperationStstusSuccess());
                    // A "newversion" entry in the page cache triggers a one-time success notice
                    // and is then removed.
                    if(getPageCache().get("newversion")!=null){
                        this.getView().showSuccessNotification(ResManager.loadKDString("新增成功", "WorkPaperTemplateListPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                        getPageCache().remove("newversion");
                    }
                }
            default:
                break;
        }
    }

    /**
     * Builds the versioning operation name with a resource key and an English fallback of
     * "Versioning".
     */
    private static final OpNameMultiLangEnumBridge getOperationVersion() {
        return new OpNameMultiLangEnumBridge("版本化", "TemplateListPlugin_4", FI_BCM_FORMPLUGIN, "Versioning");
    }

    /**
     * Writes a multi-language log entry of number, name and version, followed by the prefix and
     * suffix texts.
     */
    public void writeTemplateLog(OpNameMultiLangEnumBridge opName, DynamicObject dyo, String prefixTips, String suffixTips) {
        String version = "V1.0";
        // A non-BigDecimal version number falls back to "V1.0". A BigDecimal is printed with one
        // decimal place, so 3 gives "V3.0".
        if (dyo.get("versionnumber") instanceof BigDecimal) {
            BigDecimal versionNumber = (BigDecimal) dyo.get("versionnumber");
            version = String.format("V%.1f", versionNumber.floatValue());
        }

        writeMultiLangLog(opName, new OPDescMultiLangEnumBridge(
                "%1$s %2$s %3$s,%4$s%5$s", "TemplateListPlugin_45", FI_BCM_FORMPLUGIN,
                new String[] {dyo.getString(NUMBER), dyo.getString(NAME), version, prefixTips, suffixTips}));
    }


    /**
     * Runs when the list queries. It orders rows by sequence, number, name, catalog long number
     * and creation time, limits them to the current model and the MSN template type, and hides
     * barred templates from users who are neither super users nor root for the model.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("sequence,number,name,templatecatalog.longnumber,createtime");
        e.getQFilters().add(new QFilter(STR_MODEL, "=", getModelId()));
        e.getQFilters().add(new QFilter("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType())));
        boolean superUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!superUser&&!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(this.getModelId()))){
            QFilter filter = getPermClassFilter();
            if(filter!=null)
                e.getQFilters().add(filter);
        }
    }

    /**
     * Builds a "not in" filter from the ids under key "1" of the permission map, or returns null
     * when that list is empty. As a side effect, it caches the ids under key "2" as the "readOnly"
     * list.
     */
    private QFilter getPermClassFilter(){
        QFilter qFilter = null;
        ArrayListMultimap<String , Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
        List<Long> noPermIds = map.get("1");
        if(!CollectionUtils.isEmpty(noPermIds)){
            qFilter = new QFilter("id" , "not in" , noPermIds);
        }
        // Guava's multimap get returns an empty list for a missing key. The "readOnly" entry is
        // therefore rewritten on every pass, possibly with an empty list.
        if(map.get("2")!=null){
            getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
        }
        return qFilter;
    }
}
