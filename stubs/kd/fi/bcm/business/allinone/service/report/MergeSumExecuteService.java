// Stand-in for the application's merge-sum step of the consolidation engine, written from its callers: the parent
// org's cube cells become the sum of its direct children's cells (same members otherwise) at the run's scenario,
// year and period, computed in memory on the stand-in cube (kd.fi.bcm.business.sql.OlapCube).
package kd.fi.bcm.business.allinone.service.report;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.sql.OlapCube;
import standin.DataStore;

public class MergeSumExecuteService {

    private static final String MEASURE = "FMONEY";

    private final OrgNode node;

    public MergeSumExecuteService(OrgNode node) {
        this.node = node;
    }

    public void executeService(ExecuteContext ctx) {
        sumChildren(ctx, cell -> true);
    }

    /** Sums the children's cells that pass the filter into the node. */
    protected void sumChildren(ExecuteContext ctx, Predicate<Map<String, Object>> filter) {
        String cube = ctx.getModel().getNumber();
        Set<String> children = new HashSet<>();
        node.getChildren().forEach(child -> children.add(child.getNumber()));
        Map<Map<String, String>, BigDecimal> sums = new LinkedHashMap<>();
        for (Map<String, Object> cell : DataStore.get().rows(OlapCube.ENTITY)) {
            if (!cube.equalsIgnoreCase(String.valueOf(cell.get("cube"))) || !children.contains(String.valueOf(cell.get("Entity")))
                    || !ctx.getScenario().getNumber().equals(cell.get("Scenario")) || !ctx.getFy().getNumber().equals(cell.get("Year"))
                    || !ctx.getPeriod().getNumber().equals(cell.get("Period")) || cell.get(MEASURE) == null || !filter.test(cell)) {
                continue;
            }
            Map<String, String> members = OlapCube.members(cell, new LinkedHashMap<>());
            members.put("Entity", node.getNumber());
            sums.merge(members, DataStore.Values.toNumber(cell.get(MEASURE)), BigDecimal::add);
        }
        sums.forEach((members, value) -> OlapCube.write(cube, members, MEASURE, value));
    }
}
