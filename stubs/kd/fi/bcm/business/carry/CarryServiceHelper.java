// Stand-in for the application's carry-forward engine (its carry rules per change type are not in this tree), written
// from the report pages that call it: the cube cells of the context's orgs, accounts and change types at the scenario,
// currency and period of the previous year are copied into the context's year (kd.fi.bcm.business.sql.OlapCube).
package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import standin.DataStore;

public class CarryServiceHelper {

    private static final String MEASURE = "FMONEY";

    private CarryServiceHelper() {
    }

    /**
     * The year-start carry of one row of the carry list: the cube cells of the orgs (and of the accounts given, all when
     * empty; of the members given per dimension, all when null) at the previous scenario, year and period are copied to
     * the scenario, year and period of the row. Tells how many cells were copied; empty when none was.
     */
    public static StringBuilder simpleCarry(Long modelId, String cube, String lastScenario, String lastYear, String lastPeriod,
            String scenario, String year, String period, Set<String> orgNumbers, Set<Object> accounts,
            Map<String, Collection<String>> dimScope) {
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> cell : DataStore.get().rows(OlapCube.ENTITY)) {
            if (cube.equalsIgnoreCase(String.valueOf(cell.get("cube"))) && lastScenario.equals(cell.get("Scenario"))
                    && lastYear.equals(cell.get("Year")) && lastPeriod.equals(cell.get("Period"))
                    && orgNumbers.contains(String.valueOf(cell.get("Entity"))) && cell.get(MEASURE) != null
                    && (accounts == null || accounts.isEmpty() || accounts.contains(String.valueOf(cell.get("Account"))))
                    && (dimScope == null || dimScope.entrySet().stream().allMatch(e -> e.getValue().contains(String.valueOf(cell.get(e.getKey())))))) {
                sources.add(cell);
            }
        }
        Map<String, String> target = new LinkedHashMap<>();
        target.put("Scenario", scenario);
        target.put("Year", year);
        target.put("Period", period);
        copy(cube, sources, target);
        StringBuilder builder = new StringBuilder();
        if (!sources.isEmpty()) {
            builder.append(lastScenario).append(' ').append(lastYear).append('.').append(lastPeriod).append(" -> ")
                    .append(scenario).append(' ').append(year).append('.').append(period).append(": ").append(sources.size()).append(" cells ");
        }
        return builder;
    }

    /**
     * The special carry settings of the model's carry map for the scenario and year (bcm_carrymap, special rows): per
     * year-start period number, per source ("source scenario|source period", or the source period alone) the dimension
     * scopes (JSON: dimension sign -> [{id, number, scope}]) of the rows.
     */
    public static Map<String, Map<String, List<String>>> getCarrySpecialSetting(String cube, String scenario, String year) {
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_carrymap",
                "id,specialentry.dimensionscope,specialentry.accountscope,specialentry.beforeperiod,specialentry.sourceperiod,specialentry.sourcescenario",
                new QFilter[]{new QFilter("model.number", "=", cube),
                        new QFilter("scenario.number", "=", scenario), new QFilter("year.number", "=", year)});
        for (DynamicObject map : maps) {
            for (DynamicObject row : map.getDynamicObjectCollection("specialentry")) {
                DynamicObject sourcePeriod = row.getDynamicObject("sourceperiod");
                String dimension = row.getString("dimensionscope");
                String accounts = row.getString("accountscope");
                if ((dimension == null || dimension.isEmpty()) && accounts != null && !accounts.isEmpty()) {
                    // the older setting holds the account ranges alone
                    dimension = "{\"" + SysDimensionEnum.Account.getSign() + "\":" + accounts + "}";
                }
                if (sourcePeriod == null || dimension == null || dimension.isEmpty()) {
                    continue;
                }
                DynamicObject sourceScenario = row.getDynamicObject("sourcescenario");
                String key = sourceScenario == null ? sourcePeriod.getString("number")
                        : sourceScenario.getString("number") + "|" + sourcePeriod.getString("number");
                for (DynamicObject before : row.getDynamicObjectCollection("beforeperiod")) {
                    DynamicObject period = before.getDynamicObject("fbasedataid");
                    if (period != null) {
                        result.computeIfAbsent(period.getString("number"), k -> new LinkedHashMap<>())
                                .computeIfAbsent(key, k -> new ArrayList<>()).add(dimension);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The year-start carry of a schedule step: the cube cells of the orgs at the scenario and period of the year before
     * are copied into the year (nothing when the model has no year before).
     */
    public static void carryYear(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        String cube = MemberReader.findModelNumberById(modelId);
        String scenario = MemberReader.findScenaMemberById(cube, scenarioId).getNumber();
        String year = MemberReader.findFyMemberById(cube, yearId).getNumber();
        String period = MemberReader.findPeriodMemberById(cube, periodId).getNumber();
        String lastYear = PeriodUtils.getLastYear(cube, year).orElse(null);
        if (lastYear == null) {
            return;
        }
        Set<String> orgNumbers = new HashSet<>();
        for (Long orgId : orgIds) {
            orgNumbers.add(MemberReader.findEntityMemberById(cube, orgId).getNumber());
        }
        StringBuilder done = simpleCarry(modelId, cube, scenario, lastYear, period, scenario, year, period, orgNumbers, null, null);
        standin.Shown.add(null, "carry", done.length() == 0 ? cube + " " + orgNumbers + ": no cells" : cube + " " + orgNumbers + " " + done.toString().trim());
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
        copy(ctx.getModelNumber(), sources, Collections.singletonMap("Year", ctx.getYear()));
    }

    /** Writes the measure of each source cell into the cube at the cell's members, with the target members in their place. */
    private static void copy(String cube, List<Map<String, Object>> sources, Map<String, String> target) {
        for (Map<String, Object> cell : sources) {
            Map<String, String> members = OlapCube.members(cell, new LinkedHashMap<>());
            members.putAll(target);
            OlapCube.write(cube, members, MEASURE, DataStore.Values.toNumber(cell.get(MEASURE)));
        }
    }
}
