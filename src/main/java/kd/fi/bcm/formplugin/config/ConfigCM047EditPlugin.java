/*
 * Keeps a single value, config_num, for a parameter form inside its "json" field as a one-key JSON
 * object. After load it is read back from the JSON. Without stored JSON it defaults to -1 for the
 * cm052 entity and 1000 otherwise. Before any operation and in getjsonDATA it is written back. A
 * successful save writes an operation log with the parameter's number, name and new value. Every
 * step is skipped when the form's entity has no config_num property.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:配置参数编辑界面
 */
public class ConfigCM047EditPlugin extends ConfigEditPlugin {
    private static final String JSON = "json";
    private static final String CONFIG_NUM = "config_num";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Forms built on entities without config_num go through this plugin untouched.
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            if (null != getModel().getValue(JSON) && StringUtils.isNotEmpty((String) getModel().getValue(JSON))) {
                Map<String, Object> jsonMap = SerializationUtils.fromJsonString((String) getModel().getValue(JSON), Map.class);
                // The load-time assignment is made between beginInit and endInit, then updateView
                // pushes the value to the control.
                getModel().beginInit();
                getModel().setValue(CONFIG_NUM, jsonMap.get(CONFIG_NUM));
                getModel().endInit();
            } else {
                getModel().beginInit();
                if ("bcm_configsetting_cm052".equals(getView().getEntityId())) {
                    // cm052默认为-1
                    getModel().setValue(CONFIG_NUM, -1);
                } else {
                    // 其他参数默认为1000
                    getModel().setValue(CONFIG_NUM, 1000);
                }
                getModel().endInit();
            }
            getView().updateView(CONFIG_NUM);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation key, not only save. Example: config_num 500 becomes
        // {"config_num":500} in "json".
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            Map<String,Object> json = new HashMap<>(16);
            json.put(CONFIG_NUM, getModel().getValue(CONFIG_NUM));
            getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //操作日志：更改参数值
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && "save".equals(e.getOperateKey())) {
            QFBuilder qfBuilder = new QFBuilder("id", "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                    "config,model,number,name",
                    qfBuilder.toArray());
            String number = dy.getString("number");
            String name = dy.getString("name");
            // The logged value is read from the form after the save, producing text like "CM047
            // name," followed by that value.
            Object value = getModel().getValue(CONFIG_NUM);
            writeMultiLangLog(new OpNameMultiLangEnumBridge("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin","update param"),
                    new OPDescMultiLangEnumBridge("“%1$s”修改参数值为“%2$s”成功。", "ConfigCM047EditPlugin_1", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number + " " + name + ",", String.valueOf(value)})));
        }

    }

    /**
     * Builds the same one-key map and also writes it to "json" as a side effect; returns an empty
     * map when config_num is absent.
     */
    @Override
    protected  Map<String, Object> getjsonDATA(String configNumber) {
        Map<String,Object> json = new HashMap<>(16);
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            json.put(CONFIG_NUM, getModel().getValue(CONFIG_NUM));
            getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }
        return json;
    }
}
