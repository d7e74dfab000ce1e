/*
 * Edits one batch export or print plan (bcm_batchexportplan): its name, application scope, default
 * flag and description. New data is seeded with model, user and exporttype from the custom
 * parameters. Before every operation, the name must be non-empty and unique within its scope, or
 * the operation is cancelled. A function permission check also runs unless actionSign is "intr".
 * After a successful save, marking the plan as default clears the flag on the user's other plans
 * of the same model and export type. An operation log is then written, the plan id is returned to
 * the parent, and the form closes. A failed save only writes a failure log.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;

/**
 * @description 批量导出、打印 顶部toolbar -> 方案 插件
 */
public class BatchExportProjectPlugin extends AbstractBaseFormPlugin {

    /**
     * Field keys of the plan form's model.
     */
    public static final String NAME = "name";
    public static final String APPLICATIONSCOPE = "applicationscope";
    public static final String ISDEFAULTPLAN = "isdefaultplan";
    public static final String DESCRIPTION = "description";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * These values are stored on the new plan, so its save and later lookups use the caller's
     * model, user and export type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("model", customParams.get("model"));
        this.getModel().setValue("user", customParams.get("userId"));
        this.getModel().setValue("exporttype", customParams.get("exporttype"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        IDataModel model = this.getModel();
    }

    /**
     * Runs for every operation of this form, not only save. The form is cancelled when the custom
     * parameters are missing or checkData rejects the name.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            args.setCancel(true);
            return;
        }
        if (!checkData(customParams)) {
            args.setCancel(true);
            return;
        }
        // Same permission rule as the list form: skipped only for actionSign "intr". The third
        // argument means export when isPrint does not parse as true. The fourth is true when
        // exporttype is the string "1".
        if (customParams.get("actionSign") == null || !"intr".equals(customParams.get("actionSign"))) {
            // 控制权限
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(),
                    getBizAppId(),
                    !Boolean.parseBoolean(customParams.get("isPrint").toString()),
                    "1".equals(customParams.get("exporttype")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the save operation is handled here.
        if ("save".equals(operateKey)) {
            Boolean result = e.getOperationResult().isSuccess();
            /**
             * 如果保存成功，则返回对象
             */
            if (result) {
                /**
                 * 如果有默认
                 */
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String,Object> returnDataMap = new HashMap<>();
                returnDataMap.put("planId",pkValue);
                boolean isdefaultplan = (boolean) this.getModel().getValue(ISDEFAULTPLAN);
                if (isdefaultplan) {
                    Map customParams = this.getView().getFormShowParameter().getCustomParams();
                    // The filter covers all plans of this user, model and export type, whatever
                    // their scope. The saved plan itself is among the results.
                    QFilter filter = new QFilter("model", "=", customParams.get("model"));
                    filter.and("user", "=", ConvertUtil.convertObjToLong(customParams.get("userId")));
                    filter.and("exporttype", "=", this.getView().getFormShowParameter().getCustomParams().get("exporttype"));
                    DynamicObject[] allPlan = BusinessDataServiceHelper.load("bcm_batchexportplan", "id,isdefaultplan,exporttype", new QFilter[]{filter});
                    List<DynamicObject> updatePlans=new ArrayList<>(16);
                    for (DynamicObject obj : allPlan) {
                        // Keys are compared as text so differing key types still match. The saved
                        // plan keeps its flag, and every other loaded plan is set to not default.
                        if (!String.valueOf(obj.getPkValue()).equals(String.valueOf(pkValue))) {
                            obj.set(ISDEFAULTPLAN, false);
                        }
                        // Every loaded plan, the saved one included, is written back in a single
                        // batch update.
                        updatePlans.add(obj);
                    }
                    // 批量更新
                    if (!updatePlans.isEmpty()) {
                        SaveServiceHelper.update(updatePlans.toArray(new DynamicObject[0]));
                    }
                }
                // The log item is chosen from the custom parameters. A new plan with isSave "1"
                // logs PLANSAVE, any other new plan logs PLANSAVEAS, and an existing plan logs
                // PLANEDIT.
                if (isAddNew()) {
                    if (isSave()) {
                        writeOpLog(OpItemEnum.PLANSAVE.getName(), ResultStatusEnum.SUCCESS.getName());
                    } else {
                        writeOpLog(OpItemEnum.PLANSAVEAS.getName(), ResultStatusEnum.SUCCESS.getName());
                    }
                } else {
                    writeOpLog(OpItemEnum.PLANEDIT.getName(), ResultStatusEnum.SUCCESS.getName());
                }
                // Data is returned and the form closed only on success; on failure the form stays
                // open.
                this.getView().returnDataToParent(returnDataMap);
                this.getView().close();
            } else {
                if (isAddNew()) {
                    if (isSave()) {
                        writeOpLog(OpItemEnum.PLANSAVE.getName(), ResultStatusEnum.FAIL.getName());
                    } else {
                        writeOpLog(OpItemEnum.PLANSAVEAS.getName(), ResultStatusEnum.FAIL.getName());
                    }
                } else {
                    writeOpLog(OpItemEnum.PLANEDIT.getName(), ResultStatusEnum.FAIL.getName());
                }
            }
        }
    }

    /**
     * Picks the page-level operation name from the same new/save/edit split, narrowed by parent
     * form. It returns null when the parent is neither the multi-export nor the multi-print list.
     */
    private String getPageOpName() {
        String opName = null;
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        if (isAddNew()) {
            if (isSave()) {
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    opName = OpItemEnum.BATCHEXPORT_PLANSAVE.getName();
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    opName = OpItemEnum.BATCHPRINT_PLANSAVE.getName();
                }
            } else {
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    opName = OpItemEnum.BATCHEXPORT_PLANSAVEAS.getName();
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    opName = OpItemEnum.BATCHPRINT_PLANSAVEAS.getName();
                }
            }
        } else {
            if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                opName = OpItemEnum.BATCHEXPORT_PLANEDIT.getName();
            } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                opName = OpItemEnum.BATCHPRINT_PLANEDIT.getName();
            }
        }

        return opName;
    }

    private void writeOpLog(String opName, String status) {
        String pageOpName = getPageOpName();
        // A null or empty page operation name means no log is written at all.
        if (StringUtils.isEmpty(pageOpName)) {
            return;
        }
        String name = ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue();
        String logs = String.format("%s %s%s", name, opName, status);
        String opNamePy = "";
        try {
            if (pageOpName != null) {
                // The pinyin spelling of the page operation name goes into the operation-name
                // bridge.
                opNamePy = PinYinUtil.converterToSpell(pageOpName);
            }
            // The description template's %1$s, %2$s and %3$s take the plan name, the operation
            // item and the result status, in that order.
            writeMultiLangLog(new OpNameMultiLangEnumBridge(pageOpName, "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", opNamePy),
                    new OPDescMultiLangEnumBridge("%1$s%2$s%3$s。", "BatchExportProjectPlugin_3", "fi-bcm-formplugin", new String[]{name, opName, status}));
        } catch (Exception e) {
            // Logging failures are recorded and swallowed, so they never undo or block the save
            // result.
            log.error(e);
        }
    }

    /**
     * Returns false with an error when the name is blank or already used. For a personal plan,
     * uniqueness covers every plan of the same user, model and export type. For a public plan, it
     * covers the model's public plans of that export type.
     */
    private boolean checkData(Map customParams) {
        boolean result = true;
        IDataModel model = this.getModel();
        Object value = model.getValue(NAME);
        String nameStr = String.valueOf(value);
        if (nameStr != null && !"".equals(nameStr.trim())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            QFilter filter = new QFilter(NAME, "=", nameStr);
            filter.and("model", "=", customParams.get("model"));
            //应用范围  1 -- 个人     2 -- 公有
            if ("1".equals(this.getModel().getValue(APPLICATIONSCOPE))) {
                filter.and("user", "=", ConvertUtil.convertObjToLong(customParams.get("userId")));
            } else {
                // 说明是公有的，全部数据都需要不能重复的
                filter.and("applicationscope", "=", "2");
            }
            //若当前【操作状态】值为【edit】，需要添加例外过滤条件
            if (OperationStatus.EDIT == status) {
                // In edit mode the plan's own record is excluded, so saving an unchanged name is
                // not reported as a duplicate.
                filter.and("id", "!=", this.getModel().getDataEntity().getPkValue());
            }
            // 保证同一个方案类型中的数据不重复
            filter.and("exporttype", "=", this.getView().getFormShowParameter().getCustomParams().get("exporttype"));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_batchexportplan", "id", new QFilter[]{filter});
            // No match means the name is free and the result stays true.
            if (query == null || query.isEmpty()) {
            } else {
                result = false;
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称已经存在。", "BatchExportProjectPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("名称必须填写。", "BatchExportProjectPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        return result;
    }

    /**
     * True only when the isSave custom parameter's text is "1"; a missing parameter gives false.
     */
    private boolean isSave() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("isSave") != null && "1".equals(map.get("isSave").toString())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the status custom parameter's text is "ADDNEW"; otherwise the plan is treated
     * as being edited.
     */
    private boolean isAddNew() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("status") != null && "ADDNEW".equals(map.get("status").toString())) {
            return true;
        }
        return false;
    }

}
