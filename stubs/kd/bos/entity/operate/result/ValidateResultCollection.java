// Stand-in for the host platform's validation results of an operation (kd.bos), written from its callers.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    public int getErrorCount() {
        return errors.size();
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
