/*
 * Parameter-setting form for CM055 on the shared parameter framework. setParams replaces "isopen"
 * in the parameters JSON with the value from ConfigServiceHelper before the base class applies
 * them. Turning "isopen" off clears "refreshdata", and "refreshdata" is visible only while
 * "isopen" is on.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class ConfigCM055EditPlugin extends ParamSetEditOperation {
    private static final String BTNSAVE = "btnok";

    @Override
    protected void setParams() {
        ParamSettingModel model = this.getParamSettingModel();
        // Any failure reading the stored value or parsing the params is swallowed, and the base
        // setParams runs with params unchanged.
        try {
            boolean oldConfig = ConfigServiceHelper.getCM055(getModelId(),"isopen");
            JSONObject obj = (JSONObject) JSONObject.parse(model.getParams());
            obj.put("isopen", oldConfig);
            model.setParams(obj.toJSONString());
        } catch (Exception e) {
        }
        super.setParams();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("isopen".equals(name)){
            // Unboxes the new value; the refreshdata field is hidden and reset to false whenever
            // isopen is switched off.
            boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            if (!newValue ){
                getModel().setValue("refreshdata",false);
            }
            getView().setVisible(newValue,"refreshdata");
        }
    }

    @Override
    protected PsResultModel getCustomParams() {
        return super.getCustomParams();
    }

}
