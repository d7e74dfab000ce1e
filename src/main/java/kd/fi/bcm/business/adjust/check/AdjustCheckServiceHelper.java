package kd.fi.bcm.business.adjust.check;

/**
 * Org structure checks of adjustment entries.
 */
public class AdjustCheckServiceHelper {

    private AdjustCheckServiceHelper() {
    }

    /**
     * The direct child of the merge node on the org's path (its long number, members joined by
     * "!"), i.e. the org under the merge node the data is reported through; the merge node itself
     * when the org is the merge node, null when the org is not below it.
     */
    public static String getParentDirectChild(String mergeNumber, String orgLongNumber) {
        if (mergeNumber == null || orgLongNumber == null) {
            return null;
        }
        String[] path = orgLongNumber.split("!");
        for (int i = 0; i < path.length; i++) {
            if (path[i].equals(mergeNumber)) {
                return i + 1 < path.length ? path[i + 1] : mergeNumber;
            }
        }
        return null;
    }

    /**
     * The ids of the members of the dimension with the numbers, in their order; numbers without a
     * member are left out.
     */
    public static java.util.List<Long> transfNum2Ids(String modelNumber, String dimNumber, java.util.Collection<String> numbers) {
        java.util.List<Long> ids = new java.util.ArrayList<>(numbers.size());
        for (String number : numbers) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }
}
