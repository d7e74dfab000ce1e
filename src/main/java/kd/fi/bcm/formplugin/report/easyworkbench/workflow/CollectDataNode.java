/*
 * Builds the display data for the individual-report collection workflow node. getNode limits the
 * scheme's organizations to leaf members, with share members replaced by their base ids. A leaf
 * counts as collected when every integration scheme assigned to it has a successful execution
 * record, or when every report template distributed to it has an executed data-collection record,
 * both for the scheme's model, scenario, year and period. The collected count over the leaf count
 * gives the completion rate. Failed check reports for those leaves, optionally limited to one
 * stage, give the failure panel. When the previous node is completed, all queries are skipped and
 * full completion is reported.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 单体报表采集节点
 */
public class CollectDataNode implements IWorkFlowNode{

	/**
	 * value0 feeds only the description text, while value1 and value2 fill the rate panel and the
	 * check-failure panel.
	 */
	public  Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap, long stageId, Map<String, Object> param) {
        String status = "pending";
        // 采集完成单位数
        String value0 = "";
        // 完成率
        String value1 = "--";
        // 报表校验不通过
        String value2 = "--";
        if (scheme == null
                || orgChildIdsMap == null
                || orgChildIdsMap.isEmpty()) {
            return getNode(status, value0, value1, value2);
        }
        // 获取的是调整组织下叶子节点的组织存储节点ID集合
        Set<Long> orgStoreLeafIds = getOrgId(scheme.getLong("model.id"), orgChildIdsMap, true, true);
        // The leaf set is fetched before this shortcut because its size is reported here as the
        // collected count. The shortcut reports 100% and zero check failures without querying
        // anything.
        if ("completed".equals(param.get("lastNodeStatus"))) {
            status = "completed";
            // 采集完成单位数
            value0 = String.valueOf(orgStoreLeafIds.size());
            // 完成率
            value1 = "100%";
            // 报表校验不通过
            value2 = "0";
            return getNode(status, value0, value1, value2);
        }
        // With no leaf organizations the node stays pending with placeholder values, which also
        // keeps the division below from dividing by zero.
        if (orgStoreLeafIds.isEmpty()) {
            return getNode(status, value0, value1, value2);
        }
        // 分配的采集方案均已采集成功的叶子单位
        Set<Long> orgIds1 = getCollectOrgIds(scheme, orgStoreLeafIds);
        // 分配的模板均已执行数据采集的叶子单位
        Set<Long> orgIds2 = getFormulaOrgIds(scheme, orgStoreLeafIds);
        // Merging both results into one set counts an organization once even when it passes both
        // checks.
        orgIds1.addAll(orgIds2);
        int count = orgIds1.size();

        // The status becomes active here even when no organization is collected yet; only the
        // previous node's status makes it completed.
        status = "active";
        // 采集完成单位数
        value0 = String.valueOf(count);
        // 完成率
        double ratio = (double) count / orgStoreLeafIds.size();
        value1 = String.format("%.2f%%", ratio * 100);
        // 不通过校验数
        value2 = String.valueOf(getGJCheckNotPassedCount(scheme, orgStoreLeafIds, stageId));

        return getNode(status, value0, value1, value2);
    }

    /**
     * 节点展示
     */
    private Map<String, Object> getNode(String status, String value0, String value1, String value2) {
        // Only the completion-rate panel gets a colour, and only when it is not the "--"
        // placeholder. The check-failure panel is never coloured.
        List<Map<String, Object>> panels = new ArrayList<>(3);
        Map<String, Object> panel1 = new HashMap<>(2);
        panel1.put("label", ResManager.loadKDString("当前阶段", "CollectDataNode_2", "fi-bcm-formplugin"));
        panel1.put("value", ResManager.loadKDString("单体报表采集", "CollectDataNode_1", "fi-bcm-formplugin"));
        panels.add(panel1);

        Map<String, Object> panel2 = new HashMap<>(2);
        panel2.put("label", ResManager.loadKDString("完成率", "CollectDataNode_3", "fi-bcm-formplugin"));
        panel2.put("value", value1);
        if (!"--".equals(value1)) {
            panel2.put("color", "#10B981");
        }
        panels.add(panel2);

        Map<String, Object> panel3 = new HashMap<>(2);
        panel3.put("label", ResManager.loadKDString("报表校验不通过", "CollectDataNode_4", "fi-bcm-formplugin"));
        panel3.put("value", value2);
        panels.add(panel3);

        Map<String, Object> data = new HashMap<>(4);
        data.put("status", status);
        data.put("name", ResManager.loadKDString("单体报表采集", "CollectDataNode_1", "fi-bcm-formplugin"));
        data.put("description", getDescription(status, value0));
        data.put("panels", panels);
        return data;
    }

    /**
     * 获取分配的采集方案均已采集成功的组织id.
     */
    private Set<Long> getCollectOrgIds(DynamicObject scheme, Set<Long> orgStoreLeafIds) {
        if (orgStoreLeafIds == null || orgStoreLeafIds.isEmpty()) {
            return new HashSet<>();
        }
        // 获取各个单位对应分配的采集方案集合.
        long modelId = scheme.getLong("model.id");
        DynamicObject[] assignRecords = IntegrateServiceHelper.getSchemeAssignRecords(modelId, null);
        if (assignRecords == null || assignRecords.length == 0) {
            return new HashSet<>();
        }
        // 组织编码与组织id的对应
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Maps member number to organization id for the assignment lookup. Leaves not found in the
        // model's entity tree are left out, and a repeated number keeps the last id.
        Map<String, Long> orgMap = new HashMap<>(orgStoreLeafIds.size() * 2);
        for (Long orgId : orgStoreLeafIds) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
            if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            orgMap.put(org.getNumber(), orgId);
        }
        Table<Long, Long, DynamicObject> schemeOrgTable = IntegrateServiceHelper.getSchemeOrgIdTable(modelId, orgMap, assignRecords);
        Map<Long, Set<Long>> orgAssignedSchemes = new HashMap<>(orgStoreLeafIds.size() * 2);
        // Each table cell pairs a scheme id (row) with an organization id (column). Inverting the
        // table gives every organization its set of assigned schemes.
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgTable.cellSet()) {
            long schemeId = cell.getRowKey();
            long orgId = cell.getColumnKey();
            orgAssignedSchemes.computeIfAbsent(orgId, k -> new HashSet<>()).add(schemeId);
        }
        // Organizations without any assigned scheme are absent from this map, so they can never
        // qualify on this path.
        if (orgAssignedSchemes.isEmpty()) {
            return new HashSet<>();
        }

        // 采集成功的执行记录: 一个组织可能存在多个采集方案.
        QFBuilder execQf = new QFBuilder("model", "=", modelId);
        execQf.add("scenario", "=", scheme.getLong("scenario.id"));
        execQf.add("fy", "=", scheme.getLong("year.id"));
        execQf.add("period", "=", scheme.getLong("period.id"));
        execQf.add("org", "in", orgAssignedSchemes.keySet());
        execQf.add("collectstatus", "=", String.valueOf(CollectStatusEnum.SUCCESS.getValue()));
        // Only successful executions for the same model, scenario, year and period count. Repeated
        // records for one organization and scheme collapse in the set.
        DynamicObjectCollection executeRecs = QueryServiceHelper.query("bcm_isschemeexecuterec", "org,scheme", execQf.toArray());
        Map<Long, Set<Long>> orgSuccessSchemes = new HashMap<>(executeRecs.size() * 2);
        for (DynamicObject rec : executeRecs) {
            long orgId = rec.getLong("org");
            long schemeId = rec.getLong("scheme");
            orgSuccessSchemes.computeIfAbsent(orgId, k -> new HashSet<>()).add(schemeId);
        }

        // 比较每个组织
        Set<Long> result = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : orgAssignedSchemes.entrySet()) {
            long orgId = entry.getKey();
            Set<Long> assigned = entry.getValue();
            Set<Long> success = orgSuccessSchemes.getOrDefault(orgId, new HashSet<>());
            // Example: assigned schemes {A, B} with successes {A} fail, while successes {A, B, C}
            // pass, because extra successful schemes are ignored.
            if (success.containsAll(assigned)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 获取分配的模板均已执行数据采集的组织id.
     */
    private Set<Long> getFormulaOrgIds(DynamicObject scheme, Set<Long> orgStoreLeafIds) {
        if (orgStoreLeafIds == null || orgStoreLeafIds.isEmpty()) {
            return new HashSet<>();
        }

        // 获取每个组织对应的已分配模板
        long modelId = scheme.getLong("model.id");
        // The returned map is filtered in place below. Organizations with an empty template set
        // are removed because containsAll against an empty set is always true and would otherwise
        // count them as collected.
        Map<Long, Set<Long>> orgAssignedTemplates = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, orgStoreLeafIds);
        // 去除未分配模板的组织
        orgAssignedTemplates.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (orgAssignedTemplates.isEmpty()) {
            return new HashSet<>();
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("fy", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        qfBuilder.add("org", "in", orgAssignedTemplates.keySet());
        qfBuilder.add("collectstatus", "=", String.valueOf(DataCollectRecordEnum.EXECUTED.index));
        // This uses the same period filter as the scheme check, but against data-collect records
        // marked executed, keyed by template.
        DynamicObjectCollection datacollects = QueryServiceHelper.query("bcm_datacollect", "org,template", qfBuilder.toArray());
        Map<Long, Set<Long>> orgExecutedTemplates = new HashMap<>(datacollects.size() * 2);
        for (DynamicObject rec : datacollects) {
            long orgId = rec.getLong("org");
            long templateId = rec.getLong("template");
            orgExecutedTemplates.computeIfAbsent(orgId, k -> new HashSet<>()).add(templateId);
        }
        // 比较每个组织
        Set<Long> result = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : orgAssignedTemplates.entrySet()) {
            long orgId = entry.getKey();
            Set<Long> assigned = entry.getValue();
            Set<Long> executed = orgExecutedTemplates.getOrDefault(orgId, new HashSet<>());
            // An organization passes only when every template distributed to it has an executed
            // record.
            if (executed.containsAll(assigned)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 报表校验不通过
     */
    private int getGJCheckNotPassedCount(DynamicObject scheme, Set<Long> orgStoreLeafIds, long stageId) {
        // This entity names its year field "year", where the collection queries use "fy".
        QFBuilder qfBuilder = new QFBuilder("model", "=", scheme.getLong("model.id"));
        qfBuilder.add("scenario", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("year", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        qfBuilder.add("org", "in", orgStoreLeafIds);
        // 校验不通过
        qfBuilder.add("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        // 指定阶段时只查询该阶段数据
        if (stageId > 0) {
            // A positive stageId keeps only checks whose formula belongs to that stage. Zero or a
            // negative id counts failures across all stages.
            qfBuilder.add("chkformula.mulstage.fbasedataid", "=", stageId);
        }
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id", qfBuilder.toArray());
        return chkReports.size();
    }

    private String getDescription(String status, String value0) {
        // Active and completed share one text with the collected count formatted into it. For the
        // completed shortcut, that count is the leaf count.
        switch (status) {
            case "pending":
                return ResManager.loadKDString("待开始", "CollectDataNode_5", "fi-bcm-formplugin");
            case "active":
            case "completed":
                return ResManager.loadKDString("%s家组织采集完成", "CollectDataNode_6", "fi-bcm-formplugin", value0);
            default:
                return "";
        }
    }
}
