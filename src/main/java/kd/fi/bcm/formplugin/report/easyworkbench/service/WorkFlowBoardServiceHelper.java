/*
 * Builds the workflow progress data for the workflow_board control. loadData takes the fixed node
 * list from getWorkFlowNodes and evaluates the last node first on the calling thread. It stores
 * that node's status in the shared param map under "lastNodeStatus", then evaluates the other
 * nodes in parallel through BCMFuture. Results are gathered in list order, with null results and
 * failures left out, the last node is added at the end, and the list is sent with a title and
 * activeIndex 0.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.fi.bcm.business.allinone.service.thread.BCMFuture;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.AdjustmentEntriesNode;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.CollectDataNode;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.IWorkFlowNode;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.InternalCorrespondenceNode;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.ProcessSubmissionNode;
import kd.fi.bcm.formplugin.report.easyworkbench.workflow.SmartMergeNode;

/**
 * 工作流程看板服务端帮助类
 */
public class WorkFlowBoardServiceHelper {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, WorkFlowBoardServiceHelper.class);
    private static final String WORKFLOW_BOARD = "workflow_board";

    /**
     * 加载工作流程数据
     *
     * @param plugin 表单插件
     * @param scheme 方案模型
     * @param orgChildIdsMap 组织/子组织id的映射
     * @param stageId 阶段ID
     * @param param 参数
     */
    public static void loadData(AbstractBaseFormPlugin plugin, DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap,
                                long stageId, Map<String, Object> param) {
        List<IWorkFlowNode> workFlowNodes = getWorkFlowNodes();
        List<Map<String, Object>> steps = new ArrayList<>(workFlowNodes.size());
        if (!workFlowNodes.isEmpty()) {
            // 最后一步---工作提交
            IWorkFlowNode lastNode = workFlowNodes.get(workFlowNodes.size() - 1);
            // The last node runs first and on its own, so its status is in param before any other
            // node starts. A null result, or one without "status", gives "pending".
            Map<String, Object> lastNodeData = lastNode.getNode(scheme, orgChildIdsMap, stageId, param);
            String lastNodeStatus = lastNodeData != null && lastNodeData.containsKey("status") ?
                String.valueOf(lastNodeData.get("status")) : "pending";
            param.put("lastNodeStatus", lastNodeStatus); // 最后一个节点状态参数传入参数中
            // 并行获取.
            int nodeCount = workFlowNodes.size() - 1;
            List<BCMFuture<Map<String, Object>>> futures = new ArrayList<>(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                IWorkFlowNode node = workFlowNodes.get(i);
                // All futures share the same scheme, orgChildIdsMap and param objects, so node
                // code reads them at the same time; this method does not write to param after this
                // point.
                futures.add(BCMFuture.supplyAsync(() -> node.getNode(scheme, orgChildIdsMap, stageId, param)));
            }
            for (int i = 0; i < nodeCount; i++) {
                try {
                    // Joining in index order keeps steps in node-list order, whatever order the
                    // nodes finish in. A node that throws is logged and left out, and the loop
                    // goes on.
                    Map<String, Object> data = futures.get(i).join();
                    if (data != null) {
                        steps.add(data);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
            // 放入最后一步
            if (lastNodeData != null) {
                // The last node is added after the parallel results, so it is always at the end of
                // steps unless it returned null.
                steps.add(lastNodeData);
            }
        }
        Map<String, Object> data = new HashMap<>(3);
        data.put("title", ResManager.loadKDString("集团合并工作流进度看板", "WorkFlowBoardServiceHelper_1", "fi-bcm-formplugin"));
        data.put("steps", steps);
        data.put("activeIndex", 0);
        CustomControl workflow = plugin.getView().getControl(WORKFLOW_BOARD);
        workflow.setData(data);
    }

    /**
     * 获取工作流节点接口类配置列表
     *
     * @return 工作流节点列表
     */
    private static List<IWorkFlowNode> getWorkFlowNodes() {
        // loadData treats the final entry as the last step, so reordering this list changes which
        // node runs first and sets lastNodeStatus.
        List<IWorkFlowNode> workFlows = new ArrayList<>(5);
        workFlows.add(new CollectDataNode());
        workFlows.add(new InternalCorrespondenceNode());
        workFlows.add(new AdjustmentEntriesNode());
        workFlows.add(new SmartMergeNode());
        workFlows.add(new ProcessSubmissionNode());
        return workFlows;
    }
}
