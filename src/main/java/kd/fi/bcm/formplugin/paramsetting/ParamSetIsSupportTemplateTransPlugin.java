/*
 * Holds a single switch, "config", and a prompt text for the parameter setting, with no grid.
 * setParams copies both from the stored JSON into the form, using PROMPT_DEFAULT when the stored
 * prompt is empty. getCustomParams copies them back into the base params map on save.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ParamSetIsSupportTemplateTransPlugin extends ParamSetEditOperation {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamSetCm042Plugin.class);
    
    private static final String CONFIG = "config";
    private static final String PROMPT = "prompt";
    /**
     * Shown as the prompt when the stored setting has none or an empty one.
     */
    private static final String PROMPT_DEFAULT = "prompt-251010320479A3";

    @Override
    protected void setParams() {
        
        try {
            ParamSettingModel paramSettingModel = this.getParamSettingModel();
            JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
            // A null setting leaves both fields untouched; any exception while reading is logged
            // and the form keeps its current values.
            if(params != null) {
                this.getModel().setValue(CONFIG, params.getBoolean(CONFIG));
                this.getModel().setValue(PROMPT, StringUtils.isEmpty(params.getString(PROMPT))? PROMPT_DEFAULT : params.getString(PROMPT));
            }
        } catch (Exception e) {
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
    }

    @Override
    protected PsResultModel getCustomParams() {

        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        if (params instanceof Map) {
            IDataModel model = getModel();
            // Anything but a Boolean in the field, including null, is saved as false; unlike the
            // grid plugins, these values are written on every save.
            boolean config = model.getValue(CONFIG) instanceof Boolean ? (boolean)model.getValue(CONFIG) : false;
            ((Map) params).put(CONFIG, config);
            ((Map) params).put(PROMPT, model.getValue(PROMPT).toString());
        }
        return customParams;
    }

}
