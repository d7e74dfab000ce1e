// Stand-in for the host platform's organisation view service (kd.bos): children of an organisation in a view,
// from the rows of bos_org_structure (view.treetype, org, parent, isleaf, isfreeze).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewServiceHelper {
    /** One map per enabled, unfrozen child: id, name, number, simplename, comment, parentid, isleaf ("1"/"0"). */
    public static List<Map<String, String>> getOrgChildrenTreeData(String viewType, long parentId) {
        QFilter notFrozen = new QFilter("isfreeze", "=", "0").or(new QFilter("isfreeze", "is null", null));
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure",
                "org.id,org.name,org.number,org.simplename,org.fcomment,parent.id,isleaf",
                new QFilter[] {new QFilter("view.treetype", "=", viewType), new QFilter("parent", "=", parentId),
                    new QFilter("org.enable", "=", "1"), notFrozen}, "org.number asc")) {
            if (row.get("org.id") == null) {
                continue;
            }
            Map<String, String> m = new HashMap<>();
            m.put("id", row.getString("org.id"));
            m.put("name", row.get("org.name") == null ? "" : row.getString("org.name"));
            m.put("number", row.get("org.number") == null ? "" : row.getString("org.number"));
            m.put("simplename", row.get("org.simplename") == null ? "" : row.getString("org.simplename"));
            m.put("comment", row.get("org.fcomment") == null ? "" : row.getString("org.fcomment"));
            m.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
            m.put("isleaf", row.get("isleaf") == null || row.getBoolean("isleaf") ? "1" : "0");
            list.add(m);
        }
        return list;
    }
}
