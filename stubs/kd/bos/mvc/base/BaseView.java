// Stand-in for the host platform's base view (kd.bos), written from its callers.
package kd.bos.mvc.base;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

public class BaseView extends AbstractFormView {
    public BaseView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
