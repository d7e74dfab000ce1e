// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.erp;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Runs distribution schemes through their execution form (epbs_disschemeexecute). */
public class ErpDisSchemeFormExecuteUtil {
    public static void execute(List<?> schemeIds, IFormView view, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_disschemeexecute");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("schemeIds", schemeIds);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }

    public static void executeCloseCallback(IFormView view, Object returnData) {
        if (returnData != null) {
            view.showSuccessNotification(String.valueOf(returnData));
        }
    }
}
