package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * A dialog of the inner trade formula editor that lets the user pick an extends model and one of its fields
 * in the field picker (bcm_extmodelfieldselect) and shows the pick as "model@field".
 */
public interface IFunctionSettingPlugin {

    /** The form that picks an extends model and a field. */
    String FIELD_PICKER = "bcm_extmodelfieldselect";

    /**
     * Makes the parameter open the field picker in a modal window with the caption, calling back under the
     * action id; the picker gets the current model and field and the keys it returns them under (modelKey,
     * fieldKey, textKey).
     */
    default void setFormShowParameter(IDataModel model, FormShowParameter parameter, String actionId, String caption,
            String modelKey, String fieldKey, String textKey) {
        parameter.setFormId(FIELD_PICKER);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(caption);
        Object current = model.getValue(modelKey);
        parameter.setCustomParam("modelId", current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        parameter.setCustomParam("fieldId", model.getValue(fieldKey));
        parameter.setCustomParam("modelKey", modelKey);
        parameter.setCustomParam("fieldKey", fieldKey);
        parameter.setCustomParam("textKey", textKey);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    /**
     * Takes the picker's pick over: the returned map holds the values under the keys the picker was given;
     * anything else (a cancelled picker) changes nothing.
     */
    @SuppressWarnings("unchecked")
    default void setExtendValue(IDataModel model, String actionId, Object returnData) {
        if (returnData instanceof Map) {
            ((Map<String, Object>) returnData).forEach(model::setValue);
        }
    }
}
