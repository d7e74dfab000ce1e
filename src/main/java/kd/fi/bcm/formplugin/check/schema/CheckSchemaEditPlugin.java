/*
 * Lets the user edit a check schema's name, apply scope and description. When a new form is built
 * it fills those three fields from the bcm_checkschema record whose id the caller passed as a
 * custom parameter. On OK it checks that a name was entered and hands the values back to the
 * calling page, writing no record itself.
 */
package kd.fi.bcm.formplugin.check.schema;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 检查方案修改设置
 *
 */
public class CheckSchemaEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Custom-parameter key under which the opening page passes the id of the schema to prefill.
     */
    private static final String KEY_SCHEMA_ID = "KEY_SCHEMA_ID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取方案信息
        Long schemaId = LongUtil.toLong2(getFormCustomParam(KEY_SCHEMA_ID));
        // With an id of 0 no record is read and the fields keep the values they were created with.
        if (schemaId != 0L) {
            String selectProperties = "id,number,name,applyscope,description";
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_checkschema", selectProperties, new QFilter("id", "=", schemaId).toArray());
            // If no record matches the id, the fields are left unfilled and no message is shown.
            if (dynamicObject != null) {
                this.getModel().setValue("name", dynamicObject.get("name"));
                this.getModel().setValue("applyscope", dynamicObject.getString("applyscope"));
                this.getModel().setValue("description", dynamicObject.get("description"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            ILocaleString name = (ILocaleString) this.getValue("name");
            // The name is multilingual and is rejected when it is null, empty, or its locale value
            // is empty.
            if (name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写方案名称。", "CheckSchemaEditPlugin_1", "fi-bcm-formplugin"));
                return;
            }

            // This map is the form's only output; the name goes back as the whole ILocaleString,
            // and applyscope and description go back as raw model values.
            Map<String, Object> result = new HashMap<>(16);
            result.put("name", name);
            result.put("applyscope", this.getModel().getValue("applyscope"));
            result.put("description", this.getModel().getValue("description"));

            // The data is handed to the parent before the view closes, so it goes back with the
            // close.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
