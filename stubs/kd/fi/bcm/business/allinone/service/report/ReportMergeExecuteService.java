// Stand-in for the application's merge-by-template step of the consolidation engine, written from its callers: as the
// merge-sum step, the parent org's cube cells become the sum of its direct children's cells, but only the cells inside
// the template's member scope (ctx tmpscope: dimension number -> member numbers), computed in memory on the stand-in
// cube (kd.fi.bcm.business.sql.OlapCube).
package kd.fi.bcm.business.allinone.service.report;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

public class ReportMergeExecuteService extends MergeSumExecuteService {

    public ReportMergeExecuteService(OrgNode node) {
        super(node);
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        Map<?, ?> scope = ctx.getTmpscope();
        sumChildren(ctx, cell -> inScope(scope, cell));
    }

    private static boolean inScope(Map<?, ?> scope, Map<String, Object> cell) {
        for (Map.Entry<?, ?> e : scope.entrySet()) {
            Object value = cell.get(String.valueOf(e.getKey()));
            if (value != null && e.getValue() instanceof Collection && !((Collection<?>) e.getValue()).isEmpty()
                    && !((Collection<?>) e.getValue()).contains(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }
}
