// Stand-in for the application's merge-by-template step of the consolidation engine, written from its callers: as the
// merge-sum step, the parent org's cube cells become the sum of its direct children's cells, but only the cells inside
// the template's member scope (ctx tmpscope: dimension number -> member numbers), computed in memory on the stand-in
// cube (kd.fi.bcm.business.sql.OlapCube).
package kd.fi.bcm.business.allinone.service.report;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.sql.OlapCube;
import standin.DataStore;

public class ReportMergeExecuteService {

    private static final String MEASURE = "FMONEY";

    private final OrgNode node;

    public ReportMergeExecuteService(OrgNode node) {
        this.node = node;
    }

    public void executeService(ExecuteContext ctx) {
        String cube = ctx.getModel().getNumber();
        Set<String> children = new HashSet<>();
        node.getChildren().forEach(child -> children.add(child.getNumber()));
        Map<?, ?> scope = ctx.getTmpscope();
        Map<Map<String, String>, BigDecimal> sums = new LinkedHashMap<>();
        for (Map<String, Object> cell : DataStore.get().rows(OlapCube.ENTITY)) {
            if (!cube.equalsIgnoreCase(String.valueOf(cell.get("cube"))) || !children.contains(String.valueOf(cell.get("Entity")))
                    || !ctx.getScenario().getNumber().equals(cell.get("Scenario")) || !ctx.getFy().getNumber().equals(cell.get("Year"))
                    || !ctx.getPeriod().getNumber().equals(cell.get("Period")) || cell.get(MEASURE) == null || !inScope(scope, cell)) {
                continue;
            }
            Map<String, String> members = new LinkedHashMap<>();
            cell.forEach((k, v) -> {
                if (!"id".equals(k) && !"cube".equals(k) && !"FMONEY".equals(k) && !"FSOURCE".equals(k) && !"FLOCK".equals(k)) {
                    members.put(k, String.valueOf(v));
                }
            });
            members.put("Entity", node.getNumber());
            sums.merge(members, DataStore.Values.toNumber(cell.get(MEASURE)), BigDecimal::add);
        }
        sums.forEach((members, value) -> OlapCube.write(cube, members, MEASURE, value));
    }

    private static boolean inScope(Map<?, ?> scope, Map<String, Object> cell) {
        for (Map.Entry<?, ?> e : scope.entrySet()) {
            Object value = cell.get(String.valueOf(e.getKey()));
            if (value != null && e.getValue() instanceof Collection && !((Collection<?>) e.getValue()).isEmpty()
                    && !((Collection<?>) e.getValue()).contains(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }
}
