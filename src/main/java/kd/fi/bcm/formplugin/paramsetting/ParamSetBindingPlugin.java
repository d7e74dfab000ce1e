/*
 * Drives a parameter-setting dialog whose behaviour depends on which parameter is being edited,
 * identified by the number in a ParamSettingModel that is rebuilt from the form's custom parameter
 * in each handler. afterCreateNewData sets the starting enabled and visible state of fields from
 * the stored value. propertyChanged keeps that state in step as the user edits, and for CM060 it
 * checks multidimensional-database support and asks for a Yes/No confirmation. confirmCallBack
 * writes that answer back into "params". Pressing "btnok" then applies side effects: adding the OC
 * currency member for CM031, or opening the IC version for CM060.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * @description: OC货币成员添加 参数值变更事件
 */
@AppMark
public class ParamSetBindingPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() would never receive the OK button event.
        this.addClickListeners("btnok");
    }

    /**
     * 获取请求参数
     */
    public final ParamSettingModel getParamSettingModel() {
        String paramsettingModel = (String) getView().getFormShowParameter().getCustomParam("epbs_paramsetting_model");
        if (paramsettingModel != null) {
            // The custom parameter holds a serialized model, so it is deserialized on every call
            // instead of being kept in a field.
            return (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(paramsettingModel);
        } else {
            // Returning an empty model instead of null lets every handler call getters on the
            // result without a null check.
            return new ParamSettingModel();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ParamSettingModel paramSettingModel = getParamSettingModel();
        // For CM031, once the stored value is true the "params" switch is locked, so the dialog
        // cannot turn it back off.
        if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if (data != null && data) {
                getView().setEnable(false, "params");
            }
        }
        else if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber())) {
            JSONObject data = (JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM012, "periodstatus" and "checkstatus" are shown only while the stored "params"
            // flag is true; propertyChanged applies the same rule when the user edits it.
            getView().setVisible(data.getBoolean("params"), "periodstatus", "checkstatus");
        } else if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber())) {
            JSONObject data = (JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM030 the rule is inverted: "ismerge" is hidden while "config" is true and shown
            // when it is false.
            getView().setVisible(!data.getBoolean("config"), "ismerge");
        } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if (data != null && data) {
                getView().setEnable(false, "params");
            }
        } else if (ConfigEnum.CM048.getNumber().equals(paramSettingModel.getNumber()) && "1".equals(paramSettingModel.getParams())) {
            QFilter qf = new QFilter("model", "=", paramSettingModel.getModelId());
            qf.and("baldirection", "=", "1");
            // The same model and balance-direction filter is tried on both member trees, and a
            // match in either one locks the field.
            if (QueryServiceHelper.exists("bcm_changetypemembertree", qf.toArray()) || QueryServiceHelper.exists("bcm_userdefinedmembertree", qf.toArray())) {
                getView().setEnable(false, "params");
            }
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ParamSettingModel paramSettingModel = getParamSettingModel();
        // Only edits to "params" matter here, and the new value is taken from the first entry of
        // the change set.
        if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber()) && name.equals("params")) {
            getView().setVisible((Boolean) e.getChangeSet()[0].getNewValue(), "periodstatus", "checkstatus");
        }
        if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber()) && name.equals("config")) {
            getView().setVisible(!(Boolean) e.getChangeSet()[0].getNewValue(), "ismerge");
        }
        // For CM060 this branch runs when the edited value becomes true, that is, when the user
        // tries to switch the parameter on.
        if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber()) && (Boolean) e.getChangeSet()[0].getNewValue()) {
            boolean canOpenIcVersion = OlapServiceHelper.canOpenIcVersion(paramSettingModel.getModelId());
            if (!canOpenIcVersion) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "当前多维库版本不支持开启，请升级多维库到客户端版本2.8.16，服务端版本9.15.0及以上后再开启。",
                        "OlapServiceHelper_23", "fi-bcm-business", new Object[0])));
                // Resetting the field to false raises propertyChanged again, but the new value is
                // then false, so this branch does not run a second time.
                getModel().setValue("params", false);
            } else {
                // The callback id "open_ic_version" links this confirmation to confirmCallBack.
                getView().showConfirm(String.format(ResManager.loadKDString("参数开启后无法关闭，请谨慎操作。",
                        "ParamSetBindingPlugin_1", "fi-bcm-business", new Object[0])), MessageBoxOptions.YesNo, new ConfirmCallBackListener("open_ic_version"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("open_ic_version".equals(event.getCallBackId())) {
            // Only an explicit Yes keeps "params" true; No or any other close result switches it
            // back to false.
            getModel().setValue("params", event.getResult() == MessageBoxResult.Yes);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Other controls that raise click events are ignored; only the OK button triggers the
        // actions below.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ParamSettingModel paramSettingModel = getParamSettingModel();
            //货币补充OC货币成员
            if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
                long modelId = paramSettingModel.getModelId();
                // A model id of 0 means there is no target model, so nothing is created.
                if (modelId != 0) {
                    // This reads the persisted CM031 setting rather than the dialog field, so the
                    // member is added only when the saved value is on.
                    boolean enable = ParamSettingServiceHelper.getBoolean(modelId, ConfigEnum.CM031.getNumber());
                    if (enable) {
                        QFilter filter = new QFilter("model", "=", modelId);
                        filter.and(new QFilter("number", "=", CurrencyEnum.OC.getNumber()));
                        // The OC member is created only when that number is absent from the
                        // model's currency tree, so repeated OK clicks do not add duplicates.
                        boolean isExist = QueryServiceHelper.exists("bcm_currencymembertree", filter.toArray());
                        if (!isExist) {
                            DimensionServiceHelper.createCurrencyMember(modelId, MemberReader.findModelNumberById(modelId), CurrencyEnum.OC.getNumber(), CurrencyEnum.OC.getName(), getClass().getName());
                        }
                    }
                }
            } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
                long modelId = paramSettingModel.getModelId();
                if (modelId != 0) {
                    // This uses the current dialog value, which confirmCallBack has already set
                    // from the user's answer, so the IC version opens only after a Yes.
                    boolean open = (Boolean) this.getModel().getValue("params");
                    if (open) {
                        ICVersionServiceHelper.openICVersion(paramSettingModel.getModelId());
                    }
                }
            }
        }
    }
}
