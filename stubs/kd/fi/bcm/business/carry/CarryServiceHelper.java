// Stand-in for the application's carry-forward engine (its carry rules per change type are not in this tree), written
// from the report pages that call it: the cube cells of the context's orgs, accounts and change types at the scenario,
// currency and period of the previous year are copied into the context's year (kd.fi.bcm.business.sql.OlapCube).
package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.common.util.PeriodUtils;
import standin.DataStore;

public class CarryServiceHelper {

    private static final String MEASURE = "FMONEY";

    private CarryServiceHelper() {
    }

    public static void carry(CarryContext ctx) {
        String lastYear = PeriodUtils.getLastYear(ctx.getModelNumber(), ctx.getYear()).orElse(null);
        if (lastYear == null) {
            return;
        }
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> cell : DataStore.get().rows(OlapCube.ENTITY)) {
            if (ctx.getModelNumber().equalsIgnoreCase(String.valueOf(cell.get("cube"))) && lastYear.equals(cell.get("Year"))
                    && ctx.getPeriod().equals(cell.get("Period")) && ctx.getScene().equals(cell.get("Scenario"))
                    && (ctx.getCurrency() == null || ctx.getCurrency().equals(cell.get("Currency")))
                    && ctx.getOrgs().contains(String.valueOf(cell.get("Entity"))) && ctx.getAccounts().contains(String.valueOf(cell.get("Account")))
                    && ctx.getChangeTypes().contains(String.valueOf(cell.get("ChangeType"))) && cell.get(MEASURE) != null) {
                sources.add(cell);
            }
        }
        for (Map<String, Object> cell : sources) {
            Map<String, String> members = new LinkedHashMap<>();
            cell.forEach((k, v) -> {
                if (!"id".equals(k) && !"cube".equals(k) && !"FMONEY".equals(k) && !"FSOURCE".equals(k) && !"FLOCK".equals(k)) {
                    members.put(k, String.valueOf(v));
                }
            });
            members.put("Year", ctx.getYear());
            OlapCube.write(ctx.getModelNumber(), members, MEASURE, DataStore.Values.toNumber(cell.get(MEASURE)));
        }
    }
}
