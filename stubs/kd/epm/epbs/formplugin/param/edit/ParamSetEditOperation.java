// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Edit page of one model parameter (custom parameter "epbs_paramsetting_model"): the value fills
 * the page's fields, and "btnok" saves the page's fields back as the parameter's value.
 */
public class ParamSetEditOperation extends AbstractBaseFormPlugin {
    public ParamSettingModel getParamSettingModel() {
        String serialized = (String) getView().getFormShowParameter().getCustomParam("epbs_paramsetting_model");
        return serialized == null ? new ParamSettingModel() : (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(serialized);
    }

    @Override
    public long getModelId() {
        long id = getParamSettingModel().getModelId();
        return id != 0L ? id : super.getModelId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParams();
    }

    /** The parameter's value into the page: a JSON object's keys into the fields of the same name. */
    protected void setParams() {
        Object params = getParamSettingModel().getParamsWithDateType();
        if (params instanceof Map) {
            ((Map<?, ?>) params).forEach((k, v) -> {
                IDataEntityProperty p = getModel().getProperty(String.valueOf(k));
                if (p != null && !(p instanceof DynamicCollectionProperty)) {
                    getModel().setValue(String.valueOf(k), v);
                }
            });
        }
    }

    /** The page's head fields as the parameter's new value. */
    protected PsResultModel getCustomParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName()) && !standin.RefIdProperty.is(p)) {
                params.put(p.getName(), standin.DataStore.Values.plain(getModel().getValue(p.getName())));
            }
        }
        PsResultModel result = new PsResultModel();
        result.setParams(params);
        return result;
    }

    /** Checks the page before "btnok" saves it; a page that says false is not saved. */
    protected boolean validateMustInput() {
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            if (!validateMustInput()) {
                return;
            }
            PsResultModel result = getCustomParams();
            ParamSettingModel model = getParamSettingModel();
            if (model.getNumber() != null) {
                Object params = result.getParams();
                ParamSettingServiceHelper.save(model.getModelId(), model.getNumber(),
                        old -> params instanceof Map ? JSON.toJSONString(params) : params);
            }
            getView().returnDataToParent(result.getParams());
            getView().close();
        }
    }
}
