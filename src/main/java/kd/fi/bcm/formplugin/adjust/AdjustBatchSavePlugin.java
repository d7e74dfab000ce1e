/*
 * Backs a dialog of four option checkboxes that apply to either a save or another kind of
 * operation, chosen by the "type" form parameter, which defaults to AuditConfig.saveOperation.
 * When the form opens, it fills the checkboxes from the user's stored config for that type, then
 * sets which controls are shown or enabled from permissions, feature flags and a data lookup. On
 * confirm, it copies the choices into an AdjustDataSaveParam, stores them back as the user's
 * config, returns the param to the parent view and closes.
 */
package kd.fi.bcm.formplugin.adjust;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.adjust.AuditConfig;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustBatchSavePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this key is handled in click; other control keys pass through with no effect.
        this.addClickListeners("btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getModel().setValue("model", getFormCustomParam("model"));

        //管理员直接显示，非管理员判断是否有提交权限
        if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
            // A permission value of 0, or a missing btn_submit entry, leaves autosubmit disabled;
            // any other value enables it.
            Map<String, Integer> perms = this.getButtonsPermByPage("bcm_rptadjust_list", "btn_submit");
            getView().setEnable(perms.getOrDefault("btn_submit", 0) != 0, "autosubmit");
        }
        
        if(BlackListUtils.hasFeatureInCm("CMLink")){//禁用主附联动
            getView().setVisible(false, "rebuildlinkmap");
        }

        if(BlackListUtils.hasFeatureInCm("CMTra")){//禁用自动创建汇差调整
            getView().setVisible(false, "autocreateriff");
        }
        String type = getFormCustomParam("type", AuditConfig.saveOperation);
        // Visibility is set after the enable state above, so for non-save types autosubmit is
        // hidden whatever the permission says.
        getView().setVisible(AuditConfig.saveOperation.equals(type), "autosubmit");
        changeControlName(type);
        QFilter filter  = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("isexchange", "=", "1"));
        // Shows autocreateriff only if a bcm_changetypemembertree record exists for this model
        // with isexchange "1".
        getView().setVisible(QueryServiceHelper.exists("bcm_changetypemembertree",new QFilter[]{filter}),"autocreateriff");
    }

    private void changeControlName(String type) {
        // Non-save types keep the same fields but swap their captions to the pre-audit wording.
        if(!AuditConfig.saveOperation.equals(type)){
            FieldEdit resetgmseq = getControl("resetgmseq");
            resetgmseq.setCaption(new LocaleString(ResManager.loadKDString("审核前分组、序号重排","AdjustBatchSavePlugin_0","fi-bcm-formplugin",new Object[0])));

            FieldEdit autocreateriff = getControl("autocreateriff");
            autocreateriff.setCaption(new LocaleString(ResManager.loadKDString("审核前执行汇差计算","AdjustBatchSavePlugin_1","fi-bcm-formplugin",new Object[0])));

            FieldEdit rebuildlinkmap = getControl("rebuildlinkmap");
            rebuildlinkmap.setCaption(new LocaleString(ResManager.loadKDString("审核前执行主附联动","AdjustBatchSavePlugin_2","fi-bcm-formplugin",new Object[0])));
        }
        // Restores the four checkboxes from the stored item for this type, so the dialog reopens
        // with the user's last choices.
        AuditConfig.operationConfigItem configItem = AdjustUserConfigHelper.queryUserAuditConfigItem(getModelId(), type);
        getModel().setValue("resetgmseq", configItem.isResetGmSeq());
        getModel().setValue("autocreateriff", configItem.isAutoCreateRiff());
        getModel().setValue("rebuildlinkmap", configItem.isRebuildLinkMap());
        getModel().setValue("autosubmit", configItem.isAutoSubmit());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(btnKey)) {
            AdjustDataSaveParam dataSaveParam = new AdjustDataSaveParam();
            String type = getFormCustomParam("type", AuditConfig.saveOperation);
            // Every type other than the save operation sets auto-audit on the returned param.
            if(!type.equals(AuditConfig.saveOperation)){
                dataSaveParam.setAutoAudit(true);
            }
            dataSaveParam.setAutoCreateRiff((Boolean)getValue("autocreateriff"));
            dataSaveParam.setAutoSubmit((Boolean)getValue("autosubmit"));
            dataSaveParam.setRebuildLinkMap((Boolean)getValue("rebuildlinkmap"));
            dataSaveParam.setResetGmSeq((Boolean)getValue("resetgmseq"));
            // The config is saved before returning data, so the parent receives the param only
            // after the choices are stored.
            saveUserAuditConfig(type, dataSaveParam);
            getView().returnDataToParent(dataSaveParam);
            getView().close();
        }
    }

    private void saveUserAuditConfig(String type, AdjustDataSaveParam dataSaveParam) {
        AuditConfig auditConfig = AdjustUserConfigHelper.queryUserAuditConfig(getModelId());
        // Only the first entry matching the type is updated; any later duplicates stay as stored.
        Optional<AuditConfig.operationConfigItem> optional = auditConfig.getAuditConfig().stream().filter(e -> type.equals(e.getType())).findFirst();
        AuditConfig.operationConfigItem item;
        if(optional.isPresent()){
            item = optional.get();
        } else {
            // A type with no stored entry gets a new item, appended so it is written out with the
            // rest of the list.
            item = new AuditConfig.operationConfigItem(type, false, false);
            auditConfig.getAuditConfig().add(item);
        }
        item.setAutoCreateRiff(dataSaveParam.isAutoCreateRiff());
        item.setAutoSubmit(dataSaveParam.isAutoSubmit());
        item.setRebuildLinkMap(dataSaveParam.isRebuildLinkMap());
        item.setResetGmSeq(dataSaveParam.isResetGmSeq());
        Map<String, Object> paraMap = new HashMap<>(16);
        // The whole list is written as one JSON string, so entries for other types are kept
        // alongside the one just changed.
        paraMap.put("auditconfig", JSON.toJSONString(auditConfig.getAuditConfig()));
        AdjustUserConfigHelper.addOrUpdateAdjustConfig(getModelId(), getUserId(), paraMap);
    }
}
