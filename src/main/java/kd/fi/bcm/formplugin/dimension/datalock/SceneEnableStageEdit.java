/*
 * Edit form plugin for a data-lock scene, which pairs a number with a scenario and a stage within
 * a model. New records take their model from the KEY_MODEL_ID form parameter, and the scenario
 * picker lists only that model's leaf scenarios. Before any operation, the number's format is
 * checked, and both the number and the scenario-and-stage pair are checked for uniqueness against
 * the model's other scenes. After each operation, the model's cached scene list is dropped.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class SceneEnableStageEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select filter the scenario selection list.
        BasedataEdit sceneEdit = this.getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a new record gets its model from the caller; records opened in other modes keep
        // their stored model.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            getModel().setValue("model", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Uses the record's model so the choices are limited to leaf members of that same model.
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(new QFilter("model", "=", modelId).and("isleaf", "=", true));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        long pkId = (Long) getModel().getValue("id");
        String number = (String) getModel().getValue("number");
        // This runs for every operation of the form, since no operation key is tested. A badly
        // formed number cancels at once and skips the duplicate checks.
        if (!BCMNumberRule.checkNumber(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        int stage = Integer.parseInt(getModel().getValue("stage").toString());

        // Excluding the record's own id stops a saved record from being counted as a duplicate of
        // itself.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "!=", pkId);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockscene", "number,scenario.id,stage", filter.toArray());
        // return inside the lambda only ends the current element, so later scenes are still
        // checked and more than one notification can appear; any match cancels the operation.
        doc.forEach(d -> {
            if (number.equalsIgnoreCase(d.getString("number"))) {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”不能重复。", "EnumItemEdit_9",
                        "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Two scenes in one model may not share both scenario and stage; for example, stage 2
            // for scenario S is refused if another scene already has S with stage 2.
            if (scene.getLong("id") == d.getLong("scenario.id") && stage == d.getInt("stage")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s情景已存在%2$s阶段。", "SceneEnableStageList_6", "fi-bcm-formplugin", new Object[0]), scene.getString("name"), stage));
                args.setCancel(true);
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        // Removing getDataLockScene# plus the model id makes the next read reload this model's
        // scenes; this happens after every operation, whatever its type.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getDataLockScene#" + modelId);
    }
}
