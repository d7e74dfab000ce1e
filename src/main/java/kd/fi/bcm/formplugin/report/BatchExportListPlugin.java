/*
 * Lists the saved batch export or print plans (bcm_batchexportplan) for one model in an entry
 * grid. The user picks one to hand back to the calling form, or deletes selected plans. When the
 * form's data is created, initData reads the model, userId and exporttype custom parameters and
 * fills one row per plan: the user's personal plans come first, then the model's public plans. The
 * confirm button and the row hyperlink both return the same map, planId and planDetailId, to the
 * parent view and then close the form. Deletion runs inside beforeDoOperation for the deleteentry
 * operation. It checks function permission, the selection, the currently open plan and ownership
 * before deleting and writing one log entry per plan.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;

/**
 * @description 批量导出、打印 顶部toolbar -> 方案 插件
 */
public class BatchExportListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid; each row's "plan" field references one bcm_batchexportplan record.
     */
    private static final String ENTITYNAME = "entryentity";
    private final static String BTN_DELETE = "btn_delete";
    private final static String BTN_CONFIRM = "btn_confirm";

    /**
     * The click handler acts only on the confirm button. The delete button's click falls to the
     * default branch, and plans are actually removed in beforeDoOperation for the deleteentry
     * operation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnDelete = (Button) this.getView().getControl(BTN_DELETE);
        btnDelete.addClickListener(this);
        Button btnConfirm = (Button) this.getView().getControl(BTN_CONFIRM);
        btnConfirm.addClickListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTITYNAME);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    /**
     * Leaves the grid untouched when the custom parameters are absent or lack either model or
     * userId. A missing exporttype is treated as 0, so both queries still run with a type filter.
     */
    private void initData() {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object modelId = customParams.get("model");
            Object userId = customParams.get("userId");
            Object exporttype = customParams.get("exporttype");
            if (modelId != null && userId != null) {
                if (exporttype == null) {
                    exporttype = 0;
                }
                // The type filter is passed to both queries, so personal and public plans of other
                // export types are never listed.
                QFilter typeFilter = new QFilter("exporttype", "=", exporttype);
                QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId));
                filter.and("user", "=", ConvertUtil.convertObjToLong(userId));
                // 【个人方案】1 -- 个人
                filter.and("applicationscope", "=", "1");
                // Personal plans: scope "1", owned by the given user, in the given model.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_batchexportplan", new QFilter[]{filter, typeFilter}, null, -1);
                // Public plans: scope "2" in the same model, whatever user owns them.
                QFilter filter11 = new QFilter("applicationscope", "=", "2").and(new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId)));
                // 【公有方案】2 -- 公有
                List<Object> notDefaultIds = QueryServiceHelper.queryPrimaryKeys("bcm_batchexportplan", new QFilter[]{filter11, typeFilter}, null, -1);
                // Because the two scopes differ, no id appears twice. Personal ids keep the lower
                // row indexes.
                ids.addAll(notDefaultIds);
                int size = ids.size();
                // Existing rows are removed first so that refilling never appends duplicates to an
                // earlier list.
                this.getModel().getEntryEntity(ENTITYNAME).clear();
                if (size > 0) {
                    // Rows are created and filled between beginInit and endInit, the model's
                    // initialization mode. The view is refreshed afterwards by updateView.
                    model.beginInit();
                    model.batchCreateNewEntryRow(ENTITYNAME, size);
                    for (int i = 0; i < size; i++) {
                        // Row i gets ids.get(i). For example, two personal plans and one public
                        // plan give rows 0 and 1 personal and row 2 public.
                        model.setValue("plan", ids.get(i), i);
                    }
                    model.endInit();
                }
                this.getView().updateView();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_CONFIRM:
                List<DynamicObject> selectedEntry = this.getSelectedEntry();
                // Only the first selected row is inspected here. If nothing is selected, or that
                // row's plan or the plan's own "plan" reference is missing, the form closes
                // without returning anything.
                if (selectedEntry == null || selectedEntry.isEmpty() || selectedEntry.get(0) == null || selectedEntry.get(0).getDynamicObject("plan") == null || selectedEntry.get(0).getDynamicObject("plan").getDynamicObject("plan") == null) {
                    this.getView().close();
                    return;
                }
                // The empty case was handled above, so checkData fails here only when more than
                // one row is selected. Its error notification is shown, and then this exception is
                // thrown.
                if (!this.checkData(key)) {
                    throw new KDBizException(ResManager.loadKDString("请选中一行再进行操作。", "BatchExportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                } else {
                    Map<String,Object> returnDataMap =new HashMap<>();
                    // planDetailId is the key of the record referenced by the plan's own "plan"
                    // field. planId is the key of the bcm_batchexportplan record itself.
                    returnDataMap.put("planDetailId",selectedEntry.get(0).getDynamicObject("plan").getDynamicObject("plan").getPkValue());
                    returnDataMap.put("planId",selectedEntry.get(0).getDynamicObject("plan").getPkValue());
                    this.getView().returnDataToParent(returnDataMap);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works on the clicked row regardless of which rows are selected. The plan is reloaded with
     * loadSingle so its "plan" reference can be read. If that reference is missing, a tip is shown
     * and the form stays open. Otherwise the same map as confirm is returned.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObject obj = this.getModel().getEntryEntity(ENTITYNAME).get(evt.getRowIndex());
        Object planId = obj.getDynamicObject("plan").getPkValue();
        DynamicObject planDetail = BusinessDataServiceHelper.loadSingle(planId, "bcm_batchexportplan");
        if (planDetail.getDynamicObject("plan") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系导入的历史方案明细数据缺失，请删除该无效方案。", "BatchExportListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String,Object> returnDataMap = new HashMap<>();
        returnDataMap.put("planDetailId",planDetail.getDynamicObject("plan").getPkValue());
        returnDataMap.put("planId",planId);
        this.getView().returnDataToParent(returnDataMap);
        this.getView().close();
    }

    /**
     * Returns false without a message when no row is selected. For confirm, more than one row
     * gives false plus an error. For delete, any non-empty selection passes.
     */
    private boolean checkData(String opration) {
        boolean tag = true;
        List<DynamicObject> selectedEntry = this.getSelectedEntry();
        if (selectedEntry == null || selectedEntry.isEmpty()) {
            return false;
        }
        if (BTN_CONFIRM.equals(opration)) {
            if (selectedEntry.size() > 1) {
                tag = false;
                this.getView().showErrorNotification(ResManager.loadKDString("确认方案不可选中多行。", "BatchExportListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        } else if (BTN_DELETE.equals(opration)) {
            if (selectedEntry.isEmpty()) {
                tag = false;
                this.getView().showErrorNotification(ResManager.loadKDString("请选中要删除的方案。", "BatchExportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return tag;
    }

    /**
     * Maps the grid's selected row indexes to row entities in the order the grid reports them.
     * Gives an empty list when nothing is selected.
     */
    private List<DynamicObject> getSelectedEntry() {
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTITYNAME);
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        List<DynamicObject> entryEntitys = new ArrayList<>(16);
        for (int i : selectedRows) {
            entryEntitys.add(this.getModel().getEntryRowEntity(ENTITYNAME, i));
        }

        return entryEntitys;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            // Only the deleteentry operation is intercepted; every other operation passes through
            // untouched.
            if ("deleteentry".equals(operateKey)) {
                Map customParams = this.getView().getFormShowParameter().getCustomParams();
                Long modelId = LongUtil.toLong(customParams.get("model"));

                // The function permission check is skipped only when actionSign equals "intr". The
                // third argument is true when isPrint does not parse as true, meaning an export.
                // The fourth is true only when exporttype is the string "1".
                if (customParams.get("actionSign") == null || !"intr".equals(customParams.get("actionSign"))) {
                    // 控制权限
                    QueryAnalysisPermHelper.checkModelFunctionPermForExport(modelId,
                            this.getView().getFormShowParameter().getAppId(),
                            !Boolean.parseBoolean(customParams.get("isPrint").toString()),
                            "1".equals(customParams.get("exporttype")));
                }

                if (!checkData(BTN_DELETE)) {
                    return;
                }
                List<DynamicObject> selectedEntry = this.getSelectedEntry();
                // Keys are kept as strings so they can be matched against the planId custom
                // parameter, which is read as a String.
                List<String> ids=new ArrayList<>(16);
                for (DynamicObject obj : selectedEntry) {
                    ids.add(String.valueOf(obj.getDynamicObject("plan").getPkValue()));
                }
                String planId = (String) this.getView().getFormShowParameter().getCustomParam("planId");
                // Cancels the whole deletion if any selected plan is the one currently open in the
                // parent.
                if (planId != null && ids.contains(planId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不可删除当前已经打开的方案。", "BatchExportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Cancels unless the user is a model administrator or created every selected plan.
                if (!checkPlanPerm(modelId, ids)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户非方案创建人或体系管理员，不支持修改或删除方案。", "BatchExportListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Deletes all selected plans in one call, by primary key.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplan").getDynamicObjectType(), ids.toArray());
                getView().showSuccessNotification(ResManager.loadKDString("方案删除成功。", "BatchExportListPlugin_6", "fi-bcm-formplugin", new Object[0]));

                // A log entry is written only when the parent form is the multi-export or
                // multi-print report list. Other parents delete without logging.
                String parentFormId = getView().getFormShowParameter().getParentFormId();
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    String pageDes = ResManager.loadKDString("编制批量导出方案。请点击“导出”。", "BatchExportListPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    writeOpDelLog(selectedEntry, pageDes);
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    String pageDes = ResManager.loadKDString("编制批量打印方案。", "BatchExportListPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    writeOpDelLog(selectedEntry, pageDes);
                }
            }
        }
    }

    /**
     * The model id is read from the parent view's "model" field, not from the custom parameters.
     * One entry per plan is written in the form "<pageDes> <name>，<delete><success>", using each
     * plan's localized name.
     */
    private void writeOpDelLog(List<DynamicObject> selectedEntry, String pageDes) {
        Long modelId = ((DynamicObject) getView().getParentView().getModel().getValue("model")).getLong("id");
        for (DynamicObject dy : selectedEntry) {
            String name = dy.getLocaleString("plan.name").getLocaleValue();
            String logs = String.format("%s %s，%s%s", pageDes, name, OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(getView(), OpItemEnum.DELETEPLAN.getName(), logs, modelId);
        }
    }

    /**
     * An empty id list passes, and a model administrator passes without any query. Otherwise each
     * plan's creator is loaded and every loaded plan must match the current user. For example,
     * with two ids where one was created by someone else, the result is false. Ids with no
     * matching record are not checked.
     */
    private boolean checkPlanPerm(Long modelId, List<String> planDetailIdList) {
        if (CollectionUtil.isEmpty(planDetailIdList)) {
            return true;
        }
        // 1.体系管理员
        boolean discModelAdmin = MemberPermHelper.isModelAdmin(modelId);
        if (discModelAdmin) {
            return true;
        }
        // 2.当前用户是否为方案创建人
        List<Long> collect = planDetailIdList.stream().
                map(LongUtil::toLong).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", collect);
        List<DynamicObject> dynamicObjects = QueryServiceHelper.query("bcm_batchexportplan",
                "id,creator", qFilter.toArray());
        long userId = RequestContext.get().getCurrUserId();
        return dynamicObjects.stream().allMatch(d -> d.getLong("creator") == userId);
    }
}
