package kd.fi.bcm.business.linkquery;

import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Helpers of the link queries from a cube value to its sources.
 */
public class LinkQueryUtil {

    private LinkQueryUtil() {
    }

    /**
     * The members of a cell as text for the user: "dimension name: member number member name" per dimension,
     * joined with "; " (the member number alone when the member is not found).
     */
    public static String createDimMember(Map<String, String> dimMap, long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
        StringJoiner text = new StringJoiner("; ");
        dimMap.forEach((dim, member) -> {
            if (member == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, member);
            String dimName = dimNames.getOrDefault(dim, dim);
            boolean found = node != null && node != IDNumberTreeNode.NotFoundTreeNode;
            text.add(dimName + ": " + member + (found ? " " + node.getName() : ""));
        });
        return text.toString();
    }

    /**
     * Whether every member of the cell (dimension number -> member number) keeps its own data: a
     * leaf, or a member stored rather than computed (not a label or dynamic member).
     */
    public static boolean isStorage(String modelNumber, Map<String, String> dimMap) {
        for (Map.Entry<String, String> member : dimMap.entrySet()) {
            IDNumberTreeNode node = find(modelNumber, member);
            if (node != null && !node.isLeaf() && node.getStorageType() != StorageTypeEnum.STORAGE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether every member of the cell (dimension number -> member number) is a leaf, as a data
     * trace needs.
     */
    public static boolean isAllLeaf4DataTrace(String modelNumber, Map<String, String> dimMap) {
        for (Map.Entry<String, String> member : dimMap.entrySet()) {
            IDNumberTreeNode node = find(modelNumber, member);
            if (node != null && !node.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private static IDNumberTreeNode find(String modelNumber, Map.Entry<String, String> member) {
        if (member.getValue() == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.getKey(), member.getValue());
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }
}
