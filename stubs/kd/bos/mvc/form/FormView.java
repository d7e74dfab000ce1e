// Stand-in for the host platform's form view (kd.bos), written from its callers.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
