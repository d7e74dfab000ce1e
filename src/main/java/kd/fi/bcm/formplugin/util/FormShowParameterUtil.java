package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Builds the show parameter of a form a page opens.
 */
public class FormShowParameterUtil {

    private FormShowParameterUtil() {
    }

    /**
     * The form opened with the show type, caption (when given), close callback (when given) and
     * root page (when given). The last argument is either the custom parameters or the id of the
     * model the form works on (passed as KEY_MODEL_ID).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption,
            CloseCallBack closeCallBack, String rootPageId, Object customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        if (rootPageId != null && !rootPageId.isEmpty()) {
            parameter.setRootPageId(rootPageId);
        }
        if (customParams instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) customParams);
        } else if (customParams != null) {
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(customParams));
        }
        return parameter;
    }
}
