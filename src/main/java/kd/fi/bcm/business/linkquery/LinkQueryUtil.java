package kd.fi.bcm.business.linkquery;

import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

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
}
