package kd.fi.bcm.formplugin.report.merge.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Member scopes of a merge by template.
 */
public class MergeSumMemberUtil {

    private MergeSumMemberUtil() {
    }

    /**
     * The scope (dimension number -> member numbers) with every dynamically calculated member
     * that has children replaced by its leaf descendants, which hold the stored data.
     */
    public static Map<String, Set<String>> replaceDynamicMemberToLeafMember(long modelId, Map<String, Set<String>> memScope) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, Set<String>> result = new LinkedHashMap<>(memScope.size());
        memScope.forEach((dimNumber, members) -> {
            Set<String> numbers = new LinkedHashSet<>(members.size());
            for (String number : members) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()
                        && node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(leaf -> numbers.add(leaf.getNumber()));
                } else {
                    numbers.add(number);
                }
            }
            result.put(dimNumber, numbers);
        });
        return result;
    }
}
