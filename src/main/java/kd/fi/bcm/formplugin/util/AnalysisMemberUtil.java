/*
 * Builds a multi-line text report that explains one spreadsheet cell, for a model and a map from
 * dimension number to member number. The report gives the cell's overall data type, then each
 * member's data type, then the members that are calculated dynamically, then the members that have
 * shield rules. It ends with the current user's permission on each member. analyMember writes the
 * sections in that order into one StringBuilder, separated by dashed lines. getDetailMsg is
 * public, so it can also append its sections to a caller's builder on its own.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 单元格成员分析工具
 *
 */

public class AnalysisMemberUtil {

    /**
     * Returns the finished report. Each section is appended in place to the same builder, so
     * changing the order of these calls changes the order of the text.
     */
    public static String analyMember(long modelId, Cell cell, SpreadManager spreadManager, Map<String, String> cellInfo) {
        // 1. 首先获取单元格数据类型
        StringBuilder sb = new StringBuilder();
        // A new NoPluginCache is created on every call, so no cached lookups carry over between
        // reports.
        DataTypeEnum totaltype = CellDataTypeUtil.getCellDataType(modelId, cell, new NoPluginCache(), spreadManager);
        sb.append(ResManager.loadKDString("单元格类型:", "AnalysisMemberUtil_1", "fi-bcm-formplugin", new Object[0])).append(totaltype.getName()).append("\n");
        sb.append("-------------------").append("\n");
        AnalysisMemberUtil.getDetailMsg(modelId, cellInfo, sb);
        sb.append("-------------------").append("\n");
        sb.append(ResManager.loadKDString("权限类型:", "AnalysisMemberUtil_7", "fi-bcm-formplugin", new Object[0])).append("\n");
        getPermDetailMsg(modelId, cellInfo, sb);
        return sb.toString();
    }

    /**
     * Writes one "dim|member:permission" line for each map entry, in the map's iteration order.
     */
    private static void getPermDetailMsg(long modelId, Map<String, String> cellInfo, StringBuilder sb) {
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (Map.Entry<String, String> entry : cellInfo.entrySet()) {
            String dim = entry.getKey();
            String mem = entry.getValue();
            PermPackageList dimPermSet;
            // Entity permissions depend on the scenario, year and period members, which are read
            // from the same map. A map without those keys passes nulls to the lookup.
            if ("Entity".equals(dim)) {
                dimPermSet = permService.getOrgPermByVersion(cellInfo.get("Scenario"),
                        cellInfo.get("Year"), cellInfo.get("Period"));
            } else {
                dimPermSet = permService.getDimPermSet(MemberReader.getDimensionIdByNum(modelId, dim));
            }
            // The member is resolved by number to its id, and that id and the current request
            // user's id pick the permission level.
            PermEnum permEnum = dimPermSet.getPermEnum(MemberReader.findMemberByNumber(modelNum, dim, mem).getId(), RequestContext.get().getCurrUserId());
            sb.append(dim).append("|").append(mem).append(":").append(permEnum.getName()).append("\n");
        }
    }

    /**
     * Appends three sections: each member's data type, the dynamically calculated members, and the
     * members with shield rules.
     */
    public static void getDetailMsg(long modelId, Map<String, String> cellInfo, StringBuilder sb) {
        String modelnumber = MemberReader.findModelNumberById(modelId);
        sb.append(ResManager.loadKDString("各成员数据类型:", "AnalysisMemberUtil_2", "fi-bcm-formplugin", new Object[0])).append("\n");
        List<Long> ids = new ArrayList<>(cellInfo.size());
        Map<Long, IDNumberTreeNode> nodes = new HashMap<>(cellInfo.size());
        for (Map.Entry<String, String> mem : cellInfo.entrySet()) {
            sb.append(mem.getKey()).append("|").append(mem.getValue()).append(":");
            // A failed type lookup is caught for each member, so one bad member prints the
            // localized "no data type" text instead of stopping the report.
            try {
                // An empty map is passed on each call, so no lookup results are shared across
                // members.
                DataTypeEnum memtype = CellDataTypeUtil.getDimensionDataType(modelId, mem.getKey(), mem.getValue(), new HashMap<>());
                sb.append(memtype.getName());
            } catch (Exception exception) {
                sb.append(ResManager.loadKDString("无数据类型", "AnalysisMemberUtil_3", "fi-bcm-formplugin", new Object[0]));
            }
            sb.append("\n");
        }
        sb.append("-------------------").append("\n");
        sb.append(ResManager.loadKDString("动态计算的成员:", "AnalysisMemberUtil_4", "fi-bcm-formplugin", new Object[0])).append("\n");
        // The second pass also collects member ids for the shield-rule query, and keeps each node
        // by id so that rule rows can be printed by member number.
        for (Map.Entry<String, String> mem : cellInfo.entrySet()) {
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(modelnumber, mem.getKey(), mem.getValue());
            ids.add(memNode.getId());
            nodes.put(memNode.getId(), memNode);
            // Members stored as dynamic are listed as they are. Otherwise, in the Process
            // dimension only, the three named members are listed with the localized
            // implicit-dynamic suffix. For example, Process mapped to ERpt prints "Process|ERpt"
            // followed directly by that suffix.
            if (StorageTypeEnum.DYNAMIC == memNode.getStorageType()) {
                sb.append(mem.getKey()).append("|").append(mem.getValue()).append("\n");
            } else if (DimTypesEnum.PROCESS.getNumber().equals(mem.getKey())) {
                if ("EIRpt".equals(mem.getValue()) || "ERAdj".equals(mem.getValue()) || "ERpt".equals(mem.getValue())) {
                    sb.append(mem.getKey()).append("|").append(mem.getValue()).append(
                            ResManager.loadKDString("隐式动态计算", "AnalysisMemberUtil_6", "fi-bcm-formplugin", new Object[0])).append("\n");
                }
            }
        }
        // Every shield-rule row whose member is one of the collected ids is read, with the member
        // id and the rule text.
        DynamicObjectCollection cc = QueryServiceHelper.query("bcm_aggshieldruledis",
                "member,rule.rule",
                new QFilter[]{new QFilter("member", "in", ids)});
        // The shield-rule section, with its separator, is written only when at least one row
        // matches.
        if (cc != null && !cc.isEmpty()) {
            sb.append("-------------------").append("\n");
            sb.append(ResManager.loadKDString("存在屏蔽规则的成员:", "AnalysisMemberUtil_5", "fi-bcm-formplugin", new Object[0])).append("\n");
            for (DynamicObject obj : cc) {
                // Each row produces its own line, so a member with two rules appears twice. The id
                // always resolves, because the query was filtered to ids already in nodes.
                sb.append(nodes.get(obj.getLong("member")).getNumber()).append(":").append(obj.getString("rule.rule"));
                sb.append("\n");
            }
        }
    }
}
