package kd.fi.bcm.formplugin.linkdata.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Permission checks for tracing the data of selected cells.
 */
public class LinkDataTraceHelper {

    private static final String CELL_VALUE = "cellValue";

    private LinkDataTraceHelper() {
    }

    /**
     * For every dimension the selected cells carry (dimension number to member number, the cell
     * value under "cellValue" aside): the numbers of those members the current user may not read.
     * Every such dimension has an entry, empty when all its members are readable.
     */
    public static Map<String, Set<String>> getNoPermMap(long modelId, List<Map<String, Object>> selectDimCell) {
        Map<String, Set<String>> selected = new HashMap<>(16);
        for (Map<String, Object> cell : selectDimCell) {
            cell.forEach((dim, member) -> {
                if (!CELL_VALUE.equals(dim) && member != null) {
                    selected.computeIfAbsent(dim, k -> new HashSet<>(16)).add(member.toString());
                }
            });
        }
        Map<String, Set<String>> noPerm = new HashMap<>(selected.size());
        if (selected.isEmpty()) {
            return noPerm;
        }
        Map<String, DynamicObject> dims = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", selected.keySet())})) {
            dims.put(dim.getString("number"), dim);
        }
        selected.forEach((dimNum, members) -> {
            Set<String> denied = new HashSet<>(8);
            DynamicObject dim = dims.get(dimNum);
            if (dim != null) {
                Map<String, Integer> perms = MemberPermHelper.getMemberPermission(dim.getString("membermodel"), dim.getLong("id"), modelId);
                for (String member : members) {
                    Integer perm = perms.get(member);
                    if (perm != null && perm == PermEnum.NOPERM.getValue()) {
                        denied.add(member);
                    }
                }
            }
            noPerm.put(dimNum, denied);
        });
        return noPerm;
    }
}
