package kd.fi.bcm.business.linkquery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;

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
     * joined with "; " (the member number alone when the member is not found); keys that are no dimension of the
     * model (a cell's row, column, template) are left out.
     */
    public static String createDimMember(Map<String, String> dimMap, long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
        StringJoiner text = new StringJoiner("; ");
        dimMap.forEach((dim, member) -> {
            if (member == null || !dimNames.containsKey(dim)) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, member);
            String dimName = dimNames.get(dim);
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

    /**
     * The report templates a cell (dimension number -> member number) can be traced to: the model's templates
     * whose page members (each with its scope) cover the cell's member of that dimension, a dimension the cell
     * leaves out not counting. "tem" is the given template when it is among them, else the first in number
     * order; "matchTemplates" all of them. Null when none matches.
     */
    public static Map<String, Object> getLinkParam(long modelId, Map<String, String> dimMap, Long templateId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<Long> templates = new LinkedHashSet<>(8);
        Set<Long> excluded = new HashSet<>(8);
        // one row per page member of a template (a template without page members gives one row without them)
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity",
                "id,pagemembentry.pagedimension.number,pagemembentry.pagedimension.membermodel,pagemembentry.pagemembid,"
                        + "pagemembentry.membbound", new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            long id = row.getLong("id");
            templates.add(id);
            String dim = row.getString("pagemembentry.pagedimension.number");
            String cellMember = dim == null ? null : dimMap.get(dim);
            if (cellMember == null) {
                continue;
            }
            Map<Long, Integer> scope = new HashMap<>(1);
            scope.put(row.getLong("pagemembentry.pagemembid"), row.getInt("pagemembentry.membbound"));
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, cellMember);
            boolean covered = node != null && node != IDNumberTreeNode.NotFoundTreeNode && DimensionScope.resolve(
                    row.getString("pagemembentry.pagedimension.membermodel"), modelId, null, scope).contains(node.getId());
            if (!covered) {
                excluded.add(id);
            }
        }
        templates.removeAll(excluded);
        if (templates.isEmpty()) {
            return null;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("tem", templateId != null && templates.contains(templateId) ? templateId : templates.iterator().next());
        param.put("matchTemplates", templates);
        return param;
    }

    /**
     * The report templates a V formula's cell (dimension number -> member number, every dimension of the model)
     * can be traced to, as getLinkParam finds them: template id -> "number|name", in number order; empty when none
     * matches.
     */
    public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMap) {
        Map<Long, String> result = new LinkedHashMap<>(4);
        Map<String, Object> param = getLinkParam(modelId, dimMap, null);
        if (param == null) {
            return result;
        }
        @SuppressWarnings("unchecked")
        Set<Long> ids = (Set<Long>) param.get("matchTemplates");
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            result.put(row.getLong("id"), row.getString("number") + "|" + row.getString("name"));
        }
        return result;
    }

    private static IDNumberTreeNode find(String modelNumber, Map.Entry<String, String> member) {
        if (member.getValue() == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.getKey(), member.getValue());
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }
}
