/*
 * Loads the model's adjustment data rows, optionally narrowed by year, period and scenario, and
 * looks up each row's org in the member cache. When the org is a shared member with a base node,
 * the row is re-pointed to that base member. Only the re-pointed rows are saved and counted.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
public class AdjustShareDimMemberRepairUpTask extends AbstractAdjustUpgradeTask {

    @Override
    protected int upgrade(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("modelId"));
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", modelId));
        // When an id list is absent, empty or not a collection, addIn adds no filter, so that
        // dimension is not narrowed.
        addIn(filters, "year", params.get("yearIds"));
        addIn(filters, "period", params.get("periodIds"));
        addIn(filters, "scenario", params.get("scenarioIds"));
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,entity", filters.toArray(new QFilter[0]))) {
            Object entity = row.get("entity");
            // The entity field may come back as a referenced object or as a bare id, so both forms
            // are reduced to a long id before the lookup.
            long entityId = entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : LongUtil.toLong(entity);
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, entityId);
            // Rows whose org is not found, is not shared, or is shared without a base node are
            // left untouched and are not counted.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode && node.isShare() && node.getBaseTreeNode() != null) {
                row.set("entity", node.getBaseTreeNode().getId());
                changed.add(row);
            }
        }
        // When no row changed, an empty array goes to save and the task reports 0.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

}
