/*
 * Declares the contract for workbench workflow nodes, each of which turns an
 * adjustment-organization scheme and its organization map into a display map. It also provides two
 * shared helpers. getFixedItem builds a positioning item from the scheme's model, scenario, year,
 * period and consolidation scheme for one entity. getOrgId flattens the organization map and
 * filters its members by storage type and leaf state against the model's entity tree.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.workflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public interface IWorkFlowNode {

    /**
     * 获得该阶段节点数据
     * @param scheme 调整组织方案
     * @param orgChildIdsMap  调整组织下的 所有组织
     * @param stageId 阶段id
     * @param param 其他参数
     * @return 组装后的流程节点数据 （status name description panels)
     */
    Map<String, Object> getNode(DynamicObject scheme, Map<Long, Set<Long>> orgChildIdsMap, long stageId, Map<String, Object> param);


    /**
     * 根据调整组织方案生成对应的定位项
     */
    default FixedItem getFixedItem(DynamicObject scheme, DynamicObject entityDy) {
        // A null entity yields id 0 and an empty number for the entity item.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(scheme.getLong("model.id"), scheme.getString("model.number")),
                SimpleItem.newOne(scheme.getLong("scenario.id"), scheme.getString("scenario.number")),
                SimpleItem.newOne(scheme.getLong("year.id"), scheme.getString("year.number")),
                SimpleItem.newOne(scheme.getLong("period.id"), scheme.getString("period.number")),
                SimpleItem.newOne(entityDy == null ? 0L : entityDy.getLong("id"), entityDy == null ? "" : entityDy.getString("number")));
        fixedItem.setScheme(SimpleItem.newOne(scheme.getLong("cslscheme.id"), scheme.getString("cslscheme.number")));
        return fixedItem;
    }


    /**
     * 根据 调整组织下的 各组织， 获得其相关id
     * @param modelId 模型id
     * @param orgChildIdsMap 调整组织下的 所有组织
     * @param isBase 共享成员处理(Null为全部,True:共享成员取其基础成员id,False:只取共享成员)
     * @param isLeaf 是否末级(Null为全部,True:末级，False:非末级)
     * @return 组织id集合
     */
    default Set<Long> getOrgId(long modelId, Map<Long, Set<Long>> orgChildIdsMap, Boolean isBase, Boolean isLeaf) {
        String modelCube = MemberReader.findModelNumberById(modelId);
        // Keys and their child sets are merged into one set, so an organization listed both as a
        // parent and as a child is looked up only once.
        Set<Long> orgIds = new HashSet<>(orgChildIdsMap.size() * 2);
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            orgIds.add(entry.getKey());
            orgIds.addAll(entry.getValue());
        }
        Set<Long> resultIds = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Ids missing from the model's entity tree are dropped without any error.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelCube, orgId);
            if (node == null
                    || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            boolean needBaseId = false;
            // When isBase is true, every member is kept and share members are marked for
            // replacement by their base id. When it is false, only share members are kept. When it
            // is null, this filter is skipped.
            if (isBase != null) {
                StorageTypeEnum storageType = node.getStorageType();
                if (Boolean.TRUE.equals(isBase)) {
                    if (StorageTypeEnum.SHARE == storageType) {
                        needBaseId = true;
                    }
                } else if (StorageTypeEnum.SHARE != storageType) {
                    continue;
                }
            }
            // The leaf test uses the found node itself, so a share member is judged by its own
            // position before any base replacement.
            if (isLeaf != null) {
                if (Boolean.TRUE.equals(isLeaf)) {
                    if (!node.isLeaf()) {
                        continue;
                    }
                } else if (node.isLeaf()) {
                    continue;
                }
            }

            if (needBaseId) {
                IDNumberTreeNode baseNode = node.getBaseTreeNode();
                if (baseNode == null
                        || baseNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                // Example: a share member and its base member, both present, collapse into the
                // single base id. A share member whose base is not found is dropped.
                resultIds.add(baseNode.getId());
            } else {
                resultIds.add(node.getId());
            }
        }
        return resultIds;
    }
}
