// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class FormShowParameterUtil {
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption,
            CloseCallBack callBack, String parentPageId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (caption != null) {
            p.setCaption(caption);
        }
        p.setCloseCallBack(callBack);
        if (parentPageId != null) {
            p.setParentPageId(parentPageId);
        }
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return p;
    }
}
