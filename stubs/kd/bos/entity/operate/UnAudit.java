// Stand-in for the host platform's unaudit operation (kd.bos): sets the bill status back to saved "A".
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class UnAudit extends AbstractOperate {
    @Override
    public OperationResult execute() {
        return Audit.setStatus(this, super.execute(), "A");
    }
}
