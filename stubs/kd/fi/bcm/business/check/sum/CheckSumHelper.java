// Stand-in for the reconciliation engine's confirmation of summary records (the engine is not in this tree: it would
// confirm the detail records behind each summary and build elimination entries from the differences), written from
// its callers. Works on the stored summary records (bcm_checkrecordsum) only: confirming sets an unconfirmed summary's
// status to 2 with the difference mode, un-confirming a confirmed one back to 1; no elimination entry is built.
package kd.fi.bcm.business.check.sum;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckSumHelper {

    private CheckSumHelper() {
    }

    public static CheckResult doAudit(Collection<Long> sumIds, CheckParam param, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        return setStatus(sumIds, 1, 2, String.valueOf(diffPair.p1.getValue()));
    }

    public static CheckResult unAudit(Collection<Long> sumIds, CheckParam param) {
        return setStatus(sumIds, 2, 1, null);
    }

    /** Moves the summaries of status from to status to; the data tells how many moved and how many were skipped. */
    private static CheckResult setStatus(Collection<Long> sumIds, int from, int to, String diffMode) {
        DynamicObject[] sums = BusinessDataServiceHelper.load("bcm_checkrecordsum", "id,status,diffmode",
                new QFilter[]{new QFilter("id", "in", sumIds)});
        int done = 0;
        for (DynamicObject sum : sums) {
            if (sum.getInt("status") == from) {
                sum.set("status", to);
                if (diffMode != null) {
                    sum.set("diffmode", diffMode);
                }
                done++;
            }
        }
        SaveServiceHelper.save(sums);
        if (done == 0) {
            return CheckResult.fail(ResManager.loadKDString("所选汇总记录的状态不允许此操作。", "CheckSumHelper_0", "fi-bcm-business"));
        }
        return CheckResult.success(String.format(ResManager.loadKDString("成功%1$s条，跳过%2$s条。", "CheckSumHelper_1", "fi-bcm-business"),
                done, sums.length - done));
    }
}
