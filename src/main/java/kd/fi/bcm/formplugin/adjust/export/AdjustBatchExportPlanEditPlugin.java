/*
 * Provides the edit dialog that creates or updates one adjustment batch export plan. On open it
 * reads the model id and a serialized plan from the form's custom parameters, and fills the name,
 * apply scope and description from the stored record with the plan's id, if one exists. On OK it
 * parses the same plan parameter again and validates the form fields. It then loads or creates the
 * bcm_adjustexportplan record and copies in the three form fields plus the plan's data, row and
 * column configs and org list. Finally it saves, logs, returns the id to the parent view and
 * closes.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustBatchExportPlanEditPlugin extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 模型ID
        Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
        // Stores the model id in the page cache as a string, so later requests on this page can
        // read it without the custom parameter.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // 批量导出方案
        AdjustBatchExportPlan plan = ObjectSerialUtil.parseObject((String) this.getFormCustomParam("plan"), AdjustBatchExportPlan.class);
        if (plan != null) {
            // This is a read-only query used only to prefill the form; when no stored plan has
            // this id, as for a new plan, the three fields stay empty.
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_adjustexportplan", AdjustBatchExportPlanHelper.getSelectField(), new QFilter[]{new QFilter("id", "=", plan.getId())});
            if (dyn != null) {
                getModel().setValue("name", dyn.getString("name"));
                getModel().setValue("applyscope", dyn.getString("applyscope"));
                getModel().setValue("description", dyn.getString("description"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 批量导出方案
            AdjustBatchExportPlan plan = ObjectSerialUtil.parseObject((String) this.getFormCustomParam("plan"), AdjustBatchExportPlan.class);
            // When no plan can be obtained from the parameter, nothing is saved, but the dialog is
            // still closed at the end of this branch.
            if (plan != null) {
                // 保存之前校验
                checkDataBeforeSave(plan);
                // loadSingle returns an entity that can be saved back; null means no plan has this
                // id yet.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_adjustexportplan", AdjustBatchExportPlanHelper.getSelectField(), new QFilter[]{new QFilter("id", "=", plan.getId())});
                Long userId = LongUtil.toLong(RequestContext.get().getUserId());
                Date now = TimeServiceHelper.now();
                if (dynamicObject == null) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustexportplan");
                    // The id, creator, create time and model are set only on creation, so editing
                    // an existing plan keeps its original owner and model.
                    dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    dynamicObject.set("creator", userId);
                    dynamicObject.set("createtime", now);
                    dynamicObject.set("model", plan.getModelId());
                }
                // The modifier and modify time are refreshed on both the create path and the
                // update path.
                dynamicObject.set("modifier", userId);
                dynamicObject.set("modifytime", now);
                dynamicObject.set("name", getModel().getValue("name"));
                dynamicObject.set("applyscope", getModel().getValue("applyscope"));
                dynamicObject.set("description", getModel().getValue("description"));
                // 导出方案配置项
                dynamicObject.set("dataconfig", plan.getDataConfig());
                dynamicObject.set("rowconfig", plan.getRowConfig());
                dynamicObject.set("columnconfig", plan.getColumnConfig());
                // 组织范围
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // The org entries are rebuilt from scratch, so orgs removed from the plan are
                // dropped; a null org list leaves the plan with no org rows.
                entryentity.clear();
                if (plan.getOrgList() != null) {
                    for (Map<String, String> m : plan.getOrgList()) {
                        DynamicObject orgScope = entryentity.addNew();
                        // A map carrying a pid key is stored as a property value, otherwise as an
                        // entity; for example, {id:"101", pid:"7"} sets propertyvalue 101, while
                        // {id:"55"} sets entity 55, and scope is copied in both cases.
                        if (m.containsKey("pid")) {
                            orgScope.set("propertyvalue", LongUtil.toLong(m.get("id")));
                        } else {
                            orgScope.set("entity", LongUtil.toLong(m.get("id")));
                        }
                        orgScope.set("scope", m.get("scope"));

                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // This map with the saved id is the data the parent view receives.
                Map<String, String> m = new HashMap<>(16);
                m.put("id", dynamicObject.getString("id"));
                OPDescMultiLangEnumBridge msg = new OPDescMultiLangEnumBridge(
                        "“%s”保存成功。", "AdjustBatchExportPlugin_34",
                        "fi-bcm-formplugin", new String[]{getModel().getValue("name").toString()});
                writeMultiLangLogWithEntityNumber("bcm_adjustexportplan", OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(), OpItemEnum.SAVE.getCode()), msg);
                this.getView().returnDataToParent(m);
                // The notification goes to the parent view because this dialog closes right after.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "AdjustBatchExportPlanEditPlugin_1", "fi-bcm-formplugin"));
            }
            this.getView().close();
        }
    }

    /**
     * 保存之前的数据校验
     */
    private void checkDataBeforeSave(AdjustBatchExportPlan plan) {
        // Null field values become empty strings, so the checks below never see null.
        String name = getModel().getValue("name") == null ? "" : getModel().getValue("name").toString();
        String description = getModel().getValue("description") == null ? "" : getModel().getValue("description").toString();
        // Emptiness is judged after trimming, so a name of only spaces fails, but the 50-character
        // limit counts the untrimmed name; 51 characters including trailing spaces is rejected.
        if (StringUtils.isEmpty(name.trim())) {
            throw new KDBizException(ResManager.loadKDString("“名称”不能为空。", "AdjustBatchExportPlugin_35", "fi-bcm-formplugin"));
        }
        if (name.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“名称”不能超过50个字符。", "AdjustBatchExportPlugin_36", "fi-bcm-formplugin"));
        }
        if (description.length() > 500) {
            throw new KDBizException(ResManager.loadKDString("“说明”不能超过500个字符。", "AdjustBatchExportPlugin_37", "fi-bcm-formplugin"));
        }
        // 校验是否存在相同的名称
        QFilter qFilter = new QFilter("model", "=", plan.getModelId());
        qFilter.and("name", "=", name);
        // Excluding the plan's own id lets an existing plan be saved again under its unchanged
        // name; names only have to be unique within one model.
        qFilter.and("id", "!=", LongUtil.toLong(plan.getId()));
        if (QueryServiceHelper.exists("bcm_adjustexportplan", qFilter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("导出方案“名称”已存在。", "AdjustBatchExportPlugin_38", "fi-bcm-formplugin"));
        }
    }


}
