package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens the dialogs and list pages of the consolidation pages.
 */
public class FormShowUtil {

    private FormShowUtil() {
    }

    /**
     * Opens a dynamic form as a modal dialog with the parameters; the close callback gets its
     * result.
     */
    public static void openDynamicPage(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        openDynamicPage(view, null, formId, params, closeCallBack);
    }

    public static void openDynamicPage(IFormView view, String title, String formId, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (title != null && !title.isEmpty()) {
            parameter.setCaption(title);
        }
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Opens the list of an entity in a new tab of the main page, with the parameters.
     */
    public static void openListPage(IFormView view, String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        view.showForm(parameter);
    }
}
