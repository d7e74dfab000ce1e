/*
 * Builds the display data for the internal reconciliation step of the workbench flow: a map with
 * status, localized name, description and four label/value panels. The public getNode starts from
 * a pending state with "--" placeholders. A completed previous node (param key "lastNodeStatus")
 * then marks this step completed. getNode reads check records through getCheckRecords and turns
 * their counts into panel values. The private getNode assembles the panels and takes the
 * description from getDescription, which returns text only for pending, active and completed.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 内部往来核对
 */
public class InternalCorrespondenceNode implements IWorkFlowNode {
    @Override
    public Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap, long stageId, Map<String, Object> param) {
        String status = "pending";
        String value1 = "--";
        String value2 = "--";
        String value3 = "--";
        if (scheme != null && orgChildIdsMap != null && !orgChildIdsMap.isEmpty()) {
            // A completed previous node forces completed with zero values. If records are then
            // found, value1 stays "0" because the active branch below is skipped, but value2 and
            // value3 are still overwritten with the real counts.
            if ("completed".equals(param.get("lastNodeStatus"))) {
                status = "completed";
                value1 = "0";
                value2 = "0";
                value3 = "0%";
            }
            DynamicObjectCollection records = getCheckRecords(scheme, orgChildIdsMap);
            if (records != null && !records.isEmpty()) {
                int unConfirm = 0;
                int confirmed= 0;
                int isAutoElim = 0;
                for (DynamicObject record : records) {
                    // Status "1" counts as unconfirmed and "2" as confirmed. Records with any
                    // other status land in neither count but still enlarge records.size(), the
                    // denominator of the auto-elimination ratio.
                    if (String.valueOf(1).equals(record.getString("status"))) {
                        unConfirm++;
                    }
                    if (String.valueOf(2).equals(record.getString("status"))) {
                        confirmed++;
                    }
                    if ("1".equals(record.getString("isautoelim"))) {
                        isAutoElim++;
                    }
                }
                if (! "completed".equals(status)) {
                    status = "active";
                    value1 = String.valueOf(unConfirm);
                }
                value2 = String.valueOf(confirmed);
                // records is non-empty here, so there is no division by zero; for example, 3
                // auto-eliminated records out of 4 give 0.75 and value3 "75.00%".
                double ratio = (double) isAutoElim / records.size();
                value3 = String.format("%.2f%%", ratio * 100);
            }
        }
        return getNode(status, value1, value2, value3);
    }

    private Map<String, Object> getNode(String status, String value1, String value2, String value3) {
        List<Map<String, Object>> panels = new ArrayList<>(4);
        Map<String,Object> panel1 = new HashMap<>(2);
        panel1.put("label", ResManager.loadKDString("当前阶段","InternalCorrespondenceNode_2","fi-bcm-formplugin"));
        panel1.put("value", ResManager.loadKDString("对账管理","InternalCorrespondenceNode_3","fi-bcm-formplugin"));
        panels.add(panel1);

        Map<String,Object> panel2 = new HashMap<>(2);
        panel2.put("label", ResManager.loadKDString("待确认差异项","InternalCorrespondenceNode_4","fi-bcm-formplugin"));
        panel2.put("value", value1);
        panels.add(panel2);

        Map<String,Object> panel3 = new HashMap<>(2);
        panel3.put("label", ResManager.loadKDString("已确认差异项","InternalCorrespondenceNode_5","fi-bcm-formplugin"));
        panel3.put("value", value2);
        // The highlight colour is added only once value2 holds a real count, including "0", so
        // placeholder panels keep the default styling.
        if (!"--".equals(value2)) {
            panel3.put("color", "#10B981");
        }
        panels.add(panel3);

        Map<String,Object> panel4 = new HashMap<>(2);
        panel4.put("label", ResManager.loadKDString("自动匹配率","InternalCorrespondenceNode_6","fi-bcm-formplugin"));
        panel4.put("value", value3);
        if (!"--".equals(value3)) {
            panel4.put("color", "#3B82F6");
        }
        panels.add(panel4);
        Map<String,Object> data = new HashMap<>(4);
        data.put("status", status);  // 关键状态
        data.put("name", ResManager.loadKDString("内部往来核对","InternalCorrespondenceNode_1","fi-bcm-formplugin"));
        data.put("description", getDescription(status));
        data.put("panels", panels);
        return data;
    }

    private DynamicObjectCollection getCheckRecords(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap) {
        long modelId = scheme.getLong("model.id");
        // Only records whose entity is in the organization ids derived from orgChildIdsMap are
        // wanted. An empty id set returns an empty collection without querying, which the caller
        // treats like having no records.
        Set<Long> orgStoreParentIds = getOrgId(modelId, orgChildIdsMap, true, false);
        if (orgStoreParentIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scene", "=", scheme.getLong("scenario.id"));
        qfBuilder.add("year", "=", scheme.getLong("year.id"));
        qfBuilder.add("period", "=", scheme.getLong("period.id"));
        // Restricts the query to check records with the check-adjust creation type, and fetches
        // only the status and isautoelim fields that getNode counts.
        qfBuilder.and("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
        qfBuilder.add("entity.id", "in", orgStoreParentIds);
        return QueryServiceHelper.query("bcm_checkrecord", "status,isautoelim", qfBuilder.toArray());
    }

    private String getDescription(String status) {
        switch (status) {
            case "pending":
                return ResManager.loadKDString("尚未启动内部往来对账工作","InternalCorrespondenceNode_7","fi-bcm-formplugin");
            case "active":
                return ResManager.loadKDString("正在进行内部核对","InternalCorrespondenceNode_8","fi-bcm-formplugin");
            case "completed":
                return ResManager.loadKDString("内部往来差异已确认","InternalCorrespondenceNode_9","fi-bcm-formplugin");
            default:
                return "";
        }
    }
}
