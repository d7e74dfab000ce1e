/*
 * Builds the drill-through label for an intercompany org that appears under a non-leaf org node.
 * getMCPath picks one node from the org's own node and its share nodes, in three passes of
 * decreasing preference. It then calls findParentOrgs to collect that node's ancestors up to the
 * given parent. The ancestors are joined with the node's own number or name into a bracketed path,
 * in the format chosen by the display pattern. A null result means no drill-through label.
 */
package kd.fi.bcm.formplugin.report.style.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * CM特有内容服务类
 */
public class CMHKReportService {

    /**
     * Returns a new instance on each call.
     */
    public static CMHKReportService getInstance() {
        return new CMHKReportService();
    }


    /**
     * 获取穿透浮动组织icnumber
     *
     * @param modelNumber         模型编码
     * @param orgNode             组织节点
     * @param icNumber            往来组织编码
     * @param children
     * @param floatMemDisplayPattern
     * @return
     */
    public String getMCPath(String modelNumber, IDNumberTreeNode orgNode, Set<Long> orgAllChilds, List<IDNumberTreeNode> children, String icNumber, PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        // Stays null, and is returned as null, when orgNode is a leaf, when no candidate node is
        // found, when no ancestor path is collected, or when the pattern has no case in the
        // switch.
        String showNumberName = null;
        StringBuilder showNumber = new StringBuilder();
        StringBuilder showName = new StringBuilder();
        if (!orgNode.isLeaf()) {
            IDNumberTreeNode icNode =
                    MemberReader.findEntityMemberByNum(modelNumber, icNumber);
            List<IDNumberTreeNode> allShareNodes = new ArrayList<>(16);
            // The org's own node goes first, so it wins in every pass where it matches.
            allShareNodes.add(icNode);
            allShareNodes.addAll(icNode.getShareNodes());
            //优先找同一条树的共享节点
            Optional<IDNumberTreeNode> nodeOpt = allShareNodes.stream()
                    .filter(node -> orgAllChilds.contains(node.getId())).findFirst();
            //没找到的话优先找方案一致的共享节点
            if (!nodeOpt.isPresent()) {
                // Second pass: the first candidate whose cslscheme.id property equals the org
                // node's.
                nodeOpt = allShareNodes.stream()
                        .filter(node -> Objects.equals(orgNode.getProperty("cslscheme.id"),
                                node.getProperty("cslscheme.id")))
                        .findFirst();
            }
            //如果还是没找到，就随便找一个非共享节点
            if (!nodeOpt.isPresent()) {
                // Last pass: the first candidate that is not a share node.
                nodeOpt = allShareNodes.stream()
                        .filter(node -> !node.isShare())
                        .findFirst();
            }
            if (nodeOpt.isPresent()) {
                IDNumberTreeNode sameTreeNode = nodeOpt.get();
                //如果是当前节点所在树的共享节点，则不让穿透下钻
                Set<Long> orgChilds = children.stream().map(IDNumberTreeNode::getId)
                        .collect(Collectors.toSet());
                Long sameTreeNodeid = sameTreeNode.getId();

                // A node found among the direct children gives no label, so there is no
                // drill-through to it.
                if (orgChilds.contains(sameTreeNodeid)) {
                    return null;
                }
                List<IDNumberTreeNode> allOrgNodes = new ArrayList<>(16);
                // Collects the ancestors, starting from the nearest, and stops when the next
                // parent has orgNode's id. orgNode itself is never added.
                findParentOrgs(sameTreeNode, allOrgNodes, orgNode.getId());
                for (IDNumberTreeNode pNode : allOrgNodes) {
                    // Inserting at position 0 reverses the upward order. For the path P > A > B >
                    // X, the list is [B, A], and the result is "[A][B]" followed by "X".
                    showNumber.insert(0, "[" + pNode.getNumber() + "]");
                    showName.insert(0, "[" + pNode.getName() + "]");
                }
                //当allOrgNodes不为空时，说明找到了节点路径，值得穿透，否则不穿透
                if (!allOrgNodes.isEmpty()) {
                    showNumber.append(sameTreeNode.getNumber());
                    showName.append(sameTreeNode.getName());
                    switch (floatMemDisplayPattern) {
                        case NUMBER:
                            showNumberName = showNumber.toString();
                            break;
                        case NAME:
                            showNumberName = showName.toString();
                            break;
                        case NAMEANDNUMBER:
                            // For example, "[A][B]X|[NameA][NameB]NameX": the number path and the
                            // name path separated by a pipe.
                            showNumberName = showNumber + "|" + showName;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return showNumberName;
    }

    /**
     * Walks upward one parent per call, adding each parent to the list until it reaches parentId.
     * Returns true when parentId is reached. Returns false on NotFoundTreeNode, the root "Entity",
     * or a null parent, leaving the parents already added in the list.
     */
    public boolean findParentOrgs(IDNumberTreeNode orgNode, List<IDNumberTreeNode> allOrgNodes,
            long parentId) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity"
                .equals(orgNode.getNumber())) {//缓存返回值，不能判null，只能判等于
            return false;
        }
        IDNumberTreeNode nodeParent = orgNode.getParent();
        if (nodeParent == null || IDNumberTreeNode.NotFoundTreeNode == nodeParent
                || "Entity".equals(nodeParent.getNumber())) {
            return false;
        }
        Long nodeParentId = nodeParent.getId();
        if (nodeParentId.equals(parentId)) {
            return true;
        } else {
            // The contains check stops duplicates when the same list is filled by more than one
            // call.
            if (!allOrgNodes.contains(nodeParent)) {
                allOrgNodes.add(nodeParent);
            }
            return findParentOrgs(nodeParent, allOrgNodes, parentId);
        }
    }
}
