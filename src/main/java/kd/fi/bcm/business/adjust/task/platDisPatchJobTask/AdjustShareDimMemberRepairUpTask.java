package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background task: the adjustment data rows of the model (params "modelId", and optionally
 * "yearIds", "periodIds", "scenarioIds") posted to a shared org member are moved to its storage
 * member.
 */
public class AdjustShareDimMemberRepairUpTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0);
        Map<String, Object> result = new java.util.HashMap<>(4);
        try {
            result.put("count", upgrade(params));
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        feedbackProgress(100);
        // the caller's close back reads "success" (and "message")
        feedbackCustomdata(result);
    }

    /** Does the upgrade, giving the number of rows changed. */
    private int upgrade(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("modelId"));
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", modelId));
        addIn(filters, "year", params.get("yearIds"));
        addIn(filters, "period", params.get("periodIds"));
        addIn(filters, "scenario", params.get("scenarioIds"));
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,entity", filters.toArray(new QFilter[0]))) {
            Object entity = row.get("entity");
            long entityId = entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : LongUtil.toLong(entity);
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, entityId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode && node.isShare() && node.getBaseTreeNode() != null) {
                row.set("entity", node.getBaseTreeNode().getId());
                changed.add(row);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

    private static void addIn(List<QFilter> filters, String field, Object ids) {
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }
}
