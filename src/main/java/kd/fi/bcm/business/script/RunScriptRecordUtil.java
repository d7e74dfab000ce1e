package kd.fi.bcm.business.script;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Helpers for recording what a cube script touched.
 */
public final class RunScriptRecordUtil {

    private RunScriptRecordUtil() {
    }

    /** The id of the member of the dimension of the model (cube) with the number; null when there is none. */
    public static Long findMemberIdByNumber(String cubeNumber, String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(cubeNumber, dimNumber, memberNumber);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
