// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.member.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opens the member picker (form epbs_memberf7); it answers the callback with a list of SelectedMember. */
public class NewF7Utils {
    public static void openF7(IFormView view, Object f7Param, CloseCallBack callBack) {
        open(view, f7Param, callBack, "epbs_memberf7");
    }

    public static void openF8(IFormView view, Object f7Param, CloseCallBack callBack) {
        open(view, f7Param, callBack, "epbs_memberf8");
    }

    private static void open(IFormView view, Object f7Param, CloseCallBack callBack, String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("f7Param", JSON.toJSONString(f7Param));
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
