/*
 * Edits a parameter whose value is a JSON object holding two booleans, "config" and "ignore".
 * setParams copies them into form fields, and a missing value or a read failure gives false.
 * getCustomParams writes the field values back into the parameter map built by the base class.
 * propertyChanged shows the "ignore" field only while "config" is checked.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ParamSetCalErrorLevelPlugin extends ParamSetEditOperation {
    private static final String CONFIG = "config";
    private static final String IS_IGNOR = "ignore";
    protected static WatchLogger log =
            BcmLogFactory.getWatchLogInstance(true, ParamSetCalErrorLevelPlugin.class);


    @Override
    protected void setParams() {
        ParamSettingModel paramSettingModel = getParamSettingModel();
        boolean config = false;
        boolean isIgnor = false;
        try {
            JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
            if (params != null) {
                // A key that is absent or null reads as false, not as an unboxing failure.
                config = params.getBoolean(CONFIG) == null ? false : params.getBoolean(CONFIG);
                isIgnor = params.getBoolean(IS_IGNOR) == null ? false : params.getBoolean(IS_IGNOR);
            }
        } catch (Exception e) {
            // Any failure while reading, such as a value that is not a JSONObject, is logged, and
            // both fields keep their false defaults.
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
        this.getModel().setValue(CONFIG, config);
        this.getModel().setValue(IS_IGNOR, isIgnor);
        // The field is only hidden here when "config" is off; when it is on, the form's default
        // visibility is left unchanged.
        if (!config) {
            this.getView().setVisible(false, IS_IGNOR);
        }
    }

    @Override
    protected PsResultModel getCustomParams() {
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();

        // The values are merged only when the base result is a Map; any other params object is
        // returned unchanged.
        if (params instanceof Map) {
            IDataModel model = getModel();
            // A null or non-Boolean field value is stored as false, so the saved map always holds
            // two booleans.
            boolean config = model.getValue(CONFIG) instanceof Boolean ? (boolean) model.getValue(CONFIG) : false;
            boolean isSave = model.getValue(IS_IGNOR) instanceof Boolean ? (boolean) model.getValue(IS_IGNOR) : false;
            ((Map) params).put(CONFIG, config);
            ((Map) params).put(IS_IGNOR, isSave);
        }
        return customParams;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(CONFIG)) {
            // This uses the same null-to-false rule as getCustomParams, so "ignore" hides whenever
            // "config" is not a true Boolean.
            boolean config = getModel().getValue(CONFIG) instanceof Boolean ? (boolean) getModel().getValue(CONFIG) : false;
            this.getView().setVisible(config, IS_IGNOR);
        }
    }
}
