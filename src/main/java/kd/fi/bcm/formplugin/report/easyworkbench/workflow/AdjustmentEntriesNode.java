/*
 * Builds the display data for the elimination-entry workflow node of one adjustment-organization
 * scheme. getNode gathers the organizations under the scheme through getOrgId with no share or
 * leaf filtering. It then runs three organization-set queries through AdjustQueryServiceHelper for
 * the scheme's model, scenario, year and period: organizations having entries, having audited
 * entries, and having auto-sourced entries. Those counts feed the audited-entry panel and the
 * auto-elimination rate, which the private getNode overload wraps with a status and its
 * description into a map of status, name, description and panels. The status starts as pending,
 * becomes completed when the caller passes lastNodeStatus as completed, and otherwise turns active
 * once some organization has entries.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整分录节点
 */
public class AdjustmentEntriesNode implements IWorkFlowNode{
	/**
	 * Both values stay "--" unless at least one organization has entries. The status can still be
	 * completed from the previous node even when no organization is found or every count is zero.
	 */
	public Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap, long stageId, Map<String, Object> param) {
        String status = "pending";
        String value1 = "--";
        String value2 = "--";
        if (scheme == null
                || orgChildIdsMap == null
                || orgChildIdsMap.isEmpty()) {
            return getNode(status, value1, value2);
        }
        if ("completed".equals(param.get("lastNodeStatus"))) {
            status = "completed";
        }
        // Null for both filters keeps share members as they are and keeps both leaf and non-leaf
        // organizations.
        Set<Long> orgStoreLeafIds = getOrgId(scheme.getLong("model.id"), orgChildIdsMap, null, null);
        if (orgStoreLeafIds == null || orgStoreLeafIds.isEmpty()) {
            return getNode(status, value1, value2);
        }
        long modelId = scheme.getLong("model.id");
        long scenarioId = scheme.getLong("scenario.id");
        long yearId = scheme.getLong("year.id");
        long periodId = scheme.getLong("period.id");

        // 拥有分录的下级单位数量
        int totalCount = getTotalCount(modelId, scenarioId, yearId, periodId, orgStoreLeafIds);
        // The positive check also guards the division below. Example: 8 organizations with entries
        // and 3 with auto-sourced ones give 3 / 8 = 0.375, shown as "37.50%".
        if (totalCount > 0) {
            if (status.equals("pending")) {
                status = "active";
            }
            // 审核数量( 审核分录 )
            int auditCount = getAuditCount(modelId, scenarioId, yearId, periodId, orgStoreLeafIds);
            // 自动抵销率: 有自动生成分录的单位数 / 拥有分录的单位数
            int autoCount = getAutoCount(modelId, scenarioId, yearId, periodId, orgStoreLeafIds);
            // This is the number of organizations that have audited entries, not the number of
            // audited entries.
            value1 = String.valueOf(auditCount);
            double ratio = (double) autoCount / totalCount;
            value2 = String.format("%.2f%%", ratio * 100);
        }
        return getNode(status, value1, value2);
    }

    /**
     * 拥有分录的下级单位数量
     */
    private int getTotalCount(long model, long scene, long year, long period, Set<Long> orgIdSet) {
        // 快速获取有分录单位
        Set<String> adjustExistOrgSet = AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(
                model,
                scene,
                year,
                period,
                orgIdSet,
                null);
        // Unlike the audit and auto counts, this call passes null instead of a status or source
        // filter list, and its size is the divisor of the auto rate.
        return adjustExistOrgSet.size();
    }

    /**
     * 审核分录
     */
    private int getAuditCount(long model, long scene, long year, long period, Set<Long> orgIdSet) {
         // This is the same query as the total count, narrowed by a status equal to the audited
         // value.
         QFBuilder statusQF = new QFBuilder("status", "=", RptAdjustStatusEnum.AUDIT.status());
         //快速获取有分录单位
         Set<String> adjustExistOrgSet = AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(
                 model,
                 scene,
                 year,
                 period,
                 orgIdSet,
                 statusQF.toList());
         return adjustExistOrgSet.size();
    }

    /**
     * 自动生成分录
     */
    private int getAutoCount(long model, long scene, long year, long period, Set<Long> orgIdSet) {
        // An organization counts toward the auto rate when it has an entry whose source type is
        // any of these three values, compared as strings.
        String[] autoSourceTypes = new String[] {
                String.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue()),
                String.valueOf(ElimRptAdjSourceTypeEnum.SHEETINV.getValue()),
                String.valueOf(ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue())
        };
        QFBuilder statusQF = new QFBuilder("sourcetype", "in", autoSourceTypes);
        //快速获取有分录单位
        Set<String> adjustExistOrgSet = AdjustQueryServiceHelper.queryAdjustExistOrgSetFast(
                model,
                scene,
                year,
                period,
                orgIdSet,
                statusQF.toList());
        return adjustExistOrgSet.size();
    }

    /**
     * 节点展示
     */
    private Map<String, Object> getNode(String status, String value1, String value2) {
        // Panels are built in a fixed order: current stage, audited entries, then auto-elimination
        // rate. The two value panels get a colour only when they hold a real value rather than the
        // "--" placeholder.
        List<Map<String, Object>> panels = new ArrayList<>(3);
        Map<String, Object> panel1 = new HashMap<>(2);
        panel1.put("label", ResManager.loadKDString("当前阶段", "AdjustmentEntriesNode_2", "fi-bcm-formplugin"));
        panel1.put("value", ResManager.loadKDString("生成抵销分录", "AdjustmentEntriesNode_3", "fi-bcm-formplugin"));
        panels.add(panel1);

        Map<String, Object> panel2 = new HashMap<>(2);
        panel2.put("label", ResManager.loadKDString("已审核分录", "AdjustmentEntriesNode_4", "fi-bcm-formplugin"));
        panel2.put("value", value1);
        if (!"--".equals(value1)) {
            panel2.put("color", "#3B82F6");
        }
        panels.add(panel2);

        Map<String, Object> panel3 = new HashMap<>(2);
        panel3.put("label", ResManager.loadKDString("自动抵销率", "AdjustmentEntriesNode_5", "fi-bcm-formplugin"));
        panel3.put("value", value2);
        if (!"--".equals(value2)) {
            panel3.put("color", "#10B981");
        }
        panels.add(panel3);

        Map<String, Object> data = new HashMap<>(4);
        data.put("status", status);
        data.put("name", ResManager.loadKDString("抵销分录调整", "AdjustmentEntriesNode_1", "fi-bcm-formplugin"));
        data.put("description", getDescription(status));
        data.put("panels", panels);
        return data;
    }

    /**
     * Any status other than the three that getNode sets yields an empty description.
     */
    private String getDescription(String status) {
        switch (status) {
            case "pending":
                return ResManager.loadKDString("尚未启动抵销分录生成与审核", "AdjustmentEntriesNode_6", "fi-bcm-formplugin");
            case "active":
                return ResManager.loadKDString("正在生成抵销分录", "AdjustmentEntriesNode_7", "fi-bcm-formplugin");
            case "completed":
                return ResManager.loadKDString("分录已审核", "AdjustmentEntriesNode_8", "fi-bcm-formplugin");
            default:
                return "";
        }
    }

}
