package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * Reads the linkage mappings of adjustment entries (bcm_linkagemapping): groups of rows, each row
 * a template with its member conditions, a linkage type, weight and operator.
 */
public class LinkageMappingServiceHelper {

    public static final String ENTITY = "bcm_linkagemapping";

    private static final String[] MEMBER_FIELDS = {"account", "audittrial", "changetype", "mycompany", "intercompany",
            "multigaap", "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"};

    private LinkageMappingServiceHelper() {
    }

    /**
     * The fields read for a mapping with its rows: header, row, the row's template and each member
     * condition (id, number, name, dimension number) with its range.
     */
    public static String getQuerySelectFields() {
        StringBuilder fields = new StringBuilder("id,number,name,model,status,description,entryentity.id,"
                + "entryentity.groupnum,entryentity.groupname,entryentity.seq,entryentity.linkagetype,entryentity.weight,"
                + "entryentity.operator,entryentity.dimshow,entryentity.template.id,entryentity.template.number,"
                + "entryentity.template.name");
        for (String field : MEMBER_FIELDS) {
            String member = "entryentity." + field;
            fields.append(',').append(member).append(".id,").append(member).append(".number,").append(member)
                    .append(".name,").append(member).append(".dimension.number,")
                    .append(member.startsWith("entryentity.userdefined") ? "entryentity.userdefinedrange" + field.substring(11) : member + "range");
        }
        return fields.toString();
    }

    /**
     * The rows of one mapping (a row per mapping row), by group and then row order.
     */
    public static DynamicObjectCollection queryById(long id) {
        return QueryServiceHelper.query(ENTITY, getQuerySelectFields(), new QFilter[]{new QFilter("id", "=", id)},
                "entryentity.groupnum,entryentity.seq");
    }

    /**
     * The ids of the model's mappings that apply to the scenario: those without scenario rows, and
     * those whose scenario rows (member and scope, excepted ones taken out) cover it.
     */
    public static List<Long> queryIds(long modelId, long scenarioId) {
        List<Long> ids = new ArrayList<>(8);
        Map<String, Set<Pair<Long, String>>> cache = new HashMap<>(8);
        for (DynamicObject mapping : BusinessDataServiceHelper.load(ENTITY, "id,scenarios.scenariomeb,scenarios.scenarioscope,scenarios.isexcept",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection scenarios = mapping.getDynamicObjectCollection("scenarios");
            if (scenarios == null || scenarios.isEmpty()
                    || CheckUtil.analyzingScenariosPair(modelId, scenarios, cache, "").stream().anyMatch(p -> p.p1 == scenarioId)) {
                ids.add(mapping.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The ids of the mappings given that apply to the org: those without org rows, and those whose org
     * rows (member and range; rows marked "1" left out) cover it. Rows that choose orgs by a property
     * name no member and are not read.
     */
    public static List<Long> queryIdsByOrgId(long modelId, long orgId, List<DynamicObject> linkages) {
        List<Long> ids = new ArrayList<>(linkages.size());
        for (DynamicObject linkage : linkages) {
            DynamicObjectCollection rows = linkage.getDynamicObjectCollection("applyentity");
            if (rows == null || rows.isEmpty()) {
                ids.add(linkage.getLong("id"));
                continue;
            }
            Map<Long, Integer> taken = new LinkedHashMap<>(4);
            Map<Long, Integer> leftOut = new LinkedHashMap<>(4);
            for (DynamicObject row : rows) {
                long member = refId(row.get("entitymeb"));
                if (member == 0L) {
                    continue;
                }
                String range = row.getString("entityrange");
                int scope = range == null || range.trim().isEmpty() ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(range.trim());
                (ExceptEnum.EXCEPT.getCode().equals(row.getString("entityisexcept")) ? leftOut : taken).put(member, scope);
            }
            Set<Long> orgs = DimensionScope.resolve("bcm_entitymembertree", modelId, null, taken);
            if (!leftOut.isEmpty()) {
                orgs.removeAll(DimensionScope.resolve("bcm_entitymembertree", modelId, null, leftOut));
            }
            if (orgs.contains(orgId)) {
                ids.add(linkage.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Whether a cell's member meets a mapping row's member of one dimension: a row without a member
     * sets no condition; else the cell's member is that member or lies below it. A cell without a
     * member of the dimension meets it only when emptyMatches.
     */
    public static boolean checkIsMatch(VersionParam versionParam, IDNumberTreeNode linkNode, IDNumberTreeNode cellNode, boolean emptyMatches) {
        if (linkNode == null || linkNode == IDNumberTreeNode.NotFoundTreeNode || linkNode.getId() == null || linkNode.getId() == 0L) {
            return true;
        }
        if (cellNode == null || cellNode == IDNumberTreeNode.NotFoundTreeNode) {
            return emptyMatches;
        }
        for (IDNumberTreeNode node = cellNode; node != null && node != IDNumberTreeNode.NotFoundTreeNode; node = node.getParent()) {
            if (linkNode.getId().equals(node.getId())) {
                return true;
            }
        }
        return false;
    }

    private static long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
