// Stand-in for the host platform's form operation (kd.bos): runs one operation key of a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private OperateOption option = OperateOption.create();

    public void init(IFormView view, String operateKey, String type, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.type = type;
        if (option != null) {
            this.option = option;
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    /** Does the operation's work; the view fires beforeDoOperation before and afterDoOperation after. */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
