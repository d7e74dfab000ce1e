/*
 * Builds the display data for the organization submission step: status, localized name,
 * description and two panels, the second showing the share of organizations that have submitted.
 * getNode requires param to carry a FixedItem under "fixedItem" and an IDataModel under
 * "dataModel". The data model's "org_entity" entry type, the fixed item, the org map and stageId
 * go to MergeControlMonitorService to build the commit table. That table is then reduced to
 * per-state counts, from which the status and rate are derived.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.mergecontrol.MergeControlMonitorService;
import kd.fi.bcm.business.model.FixedItem;

/**
 * 流程提交
 */
public class ProcessSubmissionNode implements IWorkFlowNode {

    @Override
    public Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap,
        long stageId, Map<String, Object> param) {

        String status = "pending";
        String value1 = "--";
        if (scheme != null && orgChildIdsMap != null && !orgChildIdsMap.isEmpty()) {
            FixedItem fixedItem = (FixedItem) param.get("fixedItem");
            IDataModel dataModel = (IDataModel) param.get("dataModel");
            EntryType entryType = (EntryType) dataModel.getDataEntityType().getAllEntities().get("org_entity");
            DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildEntityCommitTableData(entryType, fixedItem, orgChildIdsMap, stageId);
            LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildEntityChartData(dynamicObjects);
            int commited = entityChartData.getOrDefault("chart_commited", 0);
            // Returned and uncommitted organizations both count as pending; a count key missing
            // from the chart data counts as 0.
            int pending = entityChartData.getOrDefault("chart_returned", 0) + entityChartData.getOrDefault("chart_uncommit", 0);
            // With nothing committed, the step stays pending with "--" even if organizations are
            // pending. For example, 3 committed and 1 pending give active with 3/4 = "75.00%",
            // while 3 committed and 0 pending give completed with "100%".
            if (commited > 0) {
                if (pending > 0) {
                    status = "active";
                    double ratio = (double) commited / (commited + pending);
                    value1 = String.format("%.2f%%", ratio * 100);
                } else {
                    status = "completed";
                    value1 = "100%";
                }
            }
        }
        return getNode(status, value1);
    }

    private Map<String, Object> getNode(String status, String value1) {
        List<Map<String,Object>> panels = new ArrayList<>(2);
        Map<String,Object> panel1 = new HashMap<>(2);
        panel1.put("label", ResManager.loadKDString("当前阶段","ProcessSubmissionNode_2","fi-bcm-formplugin"));
        panel1.put("value", ResManager.loadKDString("组织提交","ProcessSubmissionNode_3","fi-bcm-formplugin"));
        panels.add(panel1);

        Map<String,Object> panel2 = new HashMap<>(2);
        panel2.put("label", ResManager.loadKDString("下级组织提交率","ProcessSubmissionNode_4","fi-bcm-formplugin"));
        panel2.put("value", value1);
        panels.add(panel2);

        // Active and completed share one description; only pending gets its own text.
        String description = "pending".equals(status) ? ResManager.loadKDString("尚未启动组织提交流程","ProcessSubmissionNode_5","fi-bcm-formplugin") : ResManager.loadKDString("组织流程提交","ProcessSubmissionNode_6","fi-bcm-formplugin");

        Map<String,Object> data = new HashMap<>(4);
        data.put("status", status);  // 关键状态
        data.put("name", ResManager.loadKDString("流程提交","ProcessSubmissionNode_1","fi-bcm-formplugin"));
        data.put("description", description);
        data.put("panels", panels);
        return data;
    }
}
