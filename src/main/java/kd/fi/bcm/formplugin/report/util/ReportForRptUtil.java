package kd.fi.bcm.formplugin.report.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Page members of report-app (RPT) models: there the process and audit-trail dimensions always
 * show their input members.
 */
public class ReportForRptUtil {

    private static final Map<String, String> RPT_DEFAULT_MEMBERS = new HashMap<>(4);

    static {
        RPT_DEFAULT_MEMBERS.put("Process", "IRpt");
        RPT_DEFAULT_MEMBERS.put("AuditTrail", "EntityInput");
    }

    private ReportForRptUtil() {
    }

    /**
     * Sets the member (id, number, name) to the dimension's RPT default member when the
     * dimension has one and the model holds it; other dimensions keep their member.
     */
    public static void getDefaultValue(String modelNumber, String dimNumber, DynamicObject memberDyna) {
        String number = RPT_DEFAULT_MEMBERS.get(dimNumber);
        if (number == null) {
            return;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        memberDyna.set("id", node.getId());
        memberDyna.set("number", node.getNumber());
        memberDyna.set("name", node.getName());
    }
}
