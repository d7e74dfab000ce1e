/*
 * Edits the float color parameters, where each IcTypeEnum type owns numbered fields typeN,
 * descriptionN and colorN plus a picker control colorpickN. After new data the fields are filled
 * from the enum and each picker is told its color. Picker events write the chosen color back into
 * color1 to color3, and saving logs every color that is set. The config flag enables or disables
 * isuseinext.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.DefaultParamSetEditPlugin;

import org.apache.commons.lang.StringUtils;

public class FloatColorConfigDefaultParamPlugin extends DefaultParamSetEditPlugin {


    public static final String WHITE = "#ffffff";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event arguments are JSON whose color key holds the picked value; only picker keys 1
        // to 3 are written back.
        String color = JSON.parseObject(e.getEventArgs()).getString("color");
        if ("colorpick1".equals(e.getKey())) {
            this.getModel().setValue("color1", color);
        }
        if ("colorpick2".equals(e.getKey())) {
            this.getModel().setValue("color2", color);
        }
        if ("colorpick3".equals(e.getKey())) {
            this.getModel().setValue("color3", color);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (IcTypeEnum icTypeEnum : IcTypeEnum.values()) {
            int index = icTypeEnum.getIndex();
            this.getModel().setValue("type" + index, icTypeEnum.getValue());
            // ICTYPE_WHITOUTMER keeps its stored description; every other type gets the enum's.
            if (icTypeEnum != IcTypeEnum.ICTYPE_WHITOUTMER)
                this.getModel().setValue("description" + index, icTypeEnum.getDescription());
            String color = Objects.toString(this.getModel().getValue("color" + index), "");
            CustomControl custom = this.getView().getControl("colorpick" + index);
            // An unset color is sent to the picker as white, while the model field stays empty.
            if (StringUtils.isEmpty(color)) {
                color = WHITE;
            }
            JSONObject data = new JSONObject();
            data.put("operate", "colorchange");
            data.put("color", color);
            custom.setData(data);
        }
        getView().setEnable((Boolean)getModel().getValue("config"),new String[]{"isuseinext"});
    }

    /**
     * 记录各类型颜色设置的操作日志
     */
    @Override
    protected PsResultModel getCustomParams() {
        StringJoiner sb = new StringJoiner(";");
        for (IcTypeEnum value : IcTypeEnum.values()) {
            // Types with no color add nothing; for two colored types the single log entry holds
            // both texts joined by a semicolon, each starting with the type value and a colon.
            String color = Objects.toString(this.getModel().getValue("color" + value.index), "");
            if (!StringUtils.isEmpty(color)) {
                sb.add(String.format(ResManager.loadKDString("%1$s颜色%2$s","FloatColorConfigDefaultParamPlugin_1","fi-bcm-formplugin",new Object[]{}),value.getValue() + ":",color));
            }

        }
        PsResultModel customParams = super.getCustomParams();
        customParams.setOperationLogs(Collections.singletonList(sb.toString()));
        return customParams;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("config".equals(e.getProperty().getName())){
            getView().setEnable((Boolean)getModel().getValue("config"),new String[]{"isuseinext"});
        }
    }
}
