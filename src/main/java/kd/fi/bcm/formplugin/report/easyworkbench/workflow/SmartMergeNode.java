/*
 * Builds the display data for the merge step: status, localized name, description and panels for
 * calculation completion rate, consolidated report check pass rate and conversion completion rate.
 * getNode marks the step completed with 100% everywhere when the previous node (param
 * "lastNodeStatus") is completed. Otherwise it resolves organization ids from the FixedItem and
 * orgScope in param. If any ids exist, it marks the step active and lets getData compute the three
 * rates from the merge data that the shared MergeStatusService instance returns for those
 * organizations. The step reaches completed only through the previous node's status.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.mergecontrol.MergeControlMonitorService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 智能合并
 */
public class SmartMergeNode implements IWorkFlowNode {

    /**
     * A single service instance is held statically and shared by all SmartMergeNode objects;
     * getData uses it to fetch merge data for all organizations in one batch call.
     */
    private static final MergeStatusService mcService = MergeStatusService.getInstance();

    @Override
    public Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap, long stageId, Map<String, Object> param) {
        String status = "pending";
        String value1 = "--";
        String value2 = "--";
        String value3 = "--";
        if (scheme != null && orgChildIdsMap != null && !orgChildIdsMap.isEmpty()) {
            if ("completed".equals(param.get("lastNodeStatus"))) {
                status = "completed";
                value1 = "100%";
                value2 = "100%";
                value3 = "100%";
            } else {
                FixedItem fixedItem = (FixedItem) param.get("fixedItem");
                String orgScope = (String) param.get("orgScope");
                Set<Long> orgIds = MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope);
                // Null or empty organization ids leave the step pending with "--" placeholders.
                if (orgIds != null && !orgIds.isEmpty()) {
                    status = "active";
                    String[] data = getData(fixedItem, orgIds, stageId);
                    value1 = data[0];
                    value2 = data[1];
                    value3 = data[2];
                }
            }
        }
        return getNode(status, value1, value2, value3);
    }

    private String[] getData(FixedItem fixedItem, Set<Long> orgIds, long stageId) {
        int passChk = 0;                        // 报表审核通过数量
        int needChk = 0;                        // 需要报表审核组织数量
        int completeCalculate = 0;              // 完成计算数量
        int needCalculate = 0;                  // 需要计算数量
        int pcCompleteCalculate = 0;            // 完成折算数量
        int pcNeedCalculate = 0;                // 需要折算计算数量
        // 构建合并数据
        Map<Long, MergeData> mergeDataMap = mcService.batchGetMcData(
                fixedItem.getModelId(),
                fixedItem.getScenarioId(),
                fixedItem.getFyId(),
                fixedItem.getPeriodId(),
                orgIds);
        // Each organization adds one to exactly one counter of the calculation pair and one of the
        // conversion pair. It adds to a check counter only when its check status is empty, "B",
        // "U" or "C".
        for (Map.Entry<Long, MergeData> mergeDataEntry : mergeDataMap.entrySet()) {
            MergeData mergeData = mergeDataEntry.getValue();
            // 个别计算完成数、个别需计算组织数
            DynamicObject ecData = mergeData.getEcData();
            DynamicObject pcData = mergeData.getPcData();
            // 个别合并断点不存在，则该组织没计算过，需要计算
            if (ecData == null) {
                needCalculate++;
            } else {
                String calculateStatus = ecData.getString("calculatestatus");
                // Only calculatestatus "C" counts as calculated; any other value, including null,
                // means the organization still needs calculation.
                if ("C".equals(calculateStatus)) {
                    completeCalculate++;
                } else {
                    needCalculate++;
                }
            }
            // 折算合并断点不存在，则该组织没计算过，需要计算
            if (pcData == null) {
                pcNeedCalculate++;
            } else {
                String pcCalculateStatus = pcData.getString("calculatestatus");
                if ("C".equals(pcCalculateStatus)) {
                    pcCompleteCalculate++;
                } else {
                    pcNeedCalculate++;
                }
            }
            // 报表审核完成数、报表需审核组织数
            String chkStatus = mergeData.getMergeStatus().getChkStatus().getStatus();
            // When a stage is given and the overall check status is not "Z", the stage's own check
            // status replaces it. A missing stage entry counts as "B", which needs checking.
            if (stageId != 0 && !"Z".equals(chkStatus)) {
                StageMcStatus stageMcStatus = mergeData.getStageMergeStatusMap().get(stageId);
                chkStatus = stageMcStatus == null ? "B" : stageMcStatus.getChkStatus();
            }
            // Empty, "B" and "U" need checking, and "C" has passed. Any other code, such as a kept
            // "Z", joins neither counter and so is left out of the pass rate.
            if (StringUtils.isEmpty(chkStatus) || "B".equals(chkStatus) || "U".equals(chkStatus)) {
                needChk++;
            } else if ("C".equals(chkStatus)) {
                passChk++;
            }
        }
        // Each rate is completed * 100 / (completed + needed) with two decimals, and "0%" when
        // both are zero; for example, 2 calculated and 1 needing calculation give "66.67%".
        String value1 = completeCalculate + needCalculate == 0 ? "0%" : String.format("%.2f%%", completeCalculate * 100d / (completeCalculate + needCalculate));
        String value2 = passChk + needChk == 0 ? "0%" : String.format("%.2f%%", passChk * 100d / (passChk + needChk));
        String value3 = pcCompleteCalculate + pcNeedCalculate == 0 ? "0%" : String.format("%.2f%%", pcCompleteCalculate * 100d / (pcCompleteCalculate + pcNeedCalculate));
        return new String[]{value1, value2, value3};
    }

    private Map<String, Object> getNode(String status, String value1, String value2, String value3) {
        List<Map<String,Object>> panels = new ArrayList<>(4);
        Map<String,Object> panel1 = new HashMap<>(2);
        panel1.put("label", ResManager.loadKDString("当前阶段","SmartMergeNode_2", "fi-bcm-formplugin"));
        panel1.put("value", ResManager.loadKDString("智能合并","SmartMergeNode_1","fi-bcm-formplugin"));
        panels.add(panel1);

        Map<String,Object> panel2 = new HashMap<>(2);
        panel2.put("label", ResManager.loadKDString("计算完成率","SmartMergeNode_3","fi-bcm-formplugin"));
        panel2.put("value", value1);
        panels.add(panel2);

        Map<String,Object> panel3 = new HashMap<>(2);
        panel3.put("label", ResManager.loadKDString("合并报表勾稽通过率","SmartMergeNode_4","fi-bcm-formplugin"));
        panel3.put("value", value2);
        panels.add(panel3);

        Map<String,Object> panel4 = new HashMap<>(2);
        panel4.put("label", ResManager.loadKDString("折算完成率","SmartMergeNode_5","fi-bcm-formplugin"));
        panel4.put("value", value3);
        panels.add(panel4);

        Map<String,Object> data = new HashMap<>(4);
        data.put("status", status);  // 关键状态
        data.put("name", ResManager.loadKDString("智能合并","SmartMergeNode_1","fi-bcm-formplugin"));
        data.put("description", getDescription(status));
        data.put("panels", panels);
        return data;
    }

    private String getDescription(String status) {
        // Statuses other than pending, active and completed get an empty description.
        switch (status) {
            case "pending":
                return ResManager.loadKDString("尚未启动合并报表计算","SmartMergeNode_6","fi-bcm-formplugin");
            case "active":
                return ResManager.loadKDString("正在执行合并","SmartMergeNode_7","fi-bcm-formplugin");
            case "completed":
                return ResManager.loadKDString("合并全部完成","SmartMergeNode_8","fi-bcm-formplugin");
            default:
                return "";
        }
    }
}
