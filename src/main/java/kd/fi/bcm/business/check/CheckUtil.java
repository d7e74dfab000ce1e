package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;

/**
 * Rules of the inner-trade reconciliation shared by its screens: the ways a difference can be
 * dealt with (diff items) and which templates apply to a scenario.
 * <p>
 * A diff item's sign is the DiffModeEnum value, followed by "." and the DiffMethodEnum value
 * where the mode has ways of finding the difference (the big-amount mode: "4.1", "4.2"); the
 * toolbar buttons are "btn_aobo" + sign and the layout keeps the chosen signs joined by "#".
 */
public final class CheckUtil {

    /** Every diff item sign, in the order the diff setting and the toolbar show them. */
    public static final List<String> diffSettingOrderList = Collections.unmodifiableList(Arrays.asList(
            sign(DiffModeEnum.DIRECT, DiffMethodEnum.EMPTY), sign(DiffModeEnum.MANUAL, DiffMethodEnum.EMPTY),
            sign(DiffModeEnum.RULE, DiffMethodEnum.EMPTY), sign(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM),
            sign(DiffModeEnum.BIG, DiffMethodEnum.MAXMAPPING)));

    /** The diff setting of a layout nobody has set: every item but the max-mapping one. */
    public static final String DEFEULTDIFFSETTING = String.join("#", diffSettingOrderList.subList(0, 4));

    private static final String DEFAULT_TEMPLATE = "bcm_checktmpl";

    private CheckUtil() {
    }

    /**
     * The model's diff items, sign to name, in order; the max-mapping way only where the model
     * parameter isCheckMaxLineReplace is on.
     */
    public static Map<String, String> getDiffItems(long modelId) {
        boolean maxMapping = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");
        Map<String, String> items = new LinkedHashMap<>(8);
        for (String sign : diffSettingOrderList) {
            Pair<DiffModeEnum, DiffMethodEnum> pair = toPair(sign);
            if (pair.p2 == DiffMethodEnum.MAXMAPPING && !maxMapping) {
                continue;
            }
            items.put(sign, getDiffPairName(pair));
        }
        return items;
    }

    /** The name of a diff item: the mode's name, with the way of finding it in brackets. */
    public static String getDiffPairName(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        String mode = diffPair.p1 == null ? "" : diffPair.p1.getName();
        if (diffPair.p2 == null || diffPair.p2 == DiffMethodEnum.EMPTY) {
            return mode;
        }
        return mode + "(" + diffPair.p2.getName() + ")";
    }

    /** The check templates of the model that apply to the scenario. */
    public static Set<Long> getApplySceneTmpls(long modelId, long sceneId) {
        return getApplySceneTmpls(modelId, sceneId, DEFAULT_TEMPLATE);
    }

    /**
     * The ids of the templates (entity: check, investment elimination or change-case templates)
     * of the model that apply to the scenario: a template with applicable scenarios (entry
     * scenarios) applies where an applicable range covers the scenario and no excepted range
     * does; one without applies to its own scenario alone.
     */
    public static Set<Long> getApplySceneTmpls(long modelId, long sceneId, String entity) {
        Set<Long> result = new LinkedHashSet<>(16);
        Map<String, Set<Pair<Long, String>>> cache = new HashMap<>(16);
        for (DynamicObject tmpl : BusinessDataServiceHelper.load(entity, "id,scenario,scenarios",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection scenarios = tmpl.getDynamicObjectCollection("scenarios");
            boolean applies = scenarios == null || scenarios.isEmpty() ? tmpl.getLong("scenario_id") == sceneId
                    : analyzingScenariosPair(modelId, scenarios, cache, "").stream().anyMatch(p -> p.p1 == sceneId);
            if (applies) {
                result.add(tmpl.getLong("id"));
            }
        }
        return result;
    }

    /**
     * The scenarios (id, number) the applicable-scenario rows of a template cover: those an applicable range
     * covers and no excepted range does. A row holds its fields under the prefix (e.g. "scenarios." for the rows
     * of a query); the member ranges resolved are kept in the cache by "member|scope".
     */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, DynamicObjectCollection scenarios,
                                                                Map<String, Set<Pair<Long, String>>> cache, String prefix) {
        Set<Pair<Long, String>> applicable = new LinkedHashSet<>(8);
        Set<Long> excepted = new HashSet<>(8);
        if (scenarios == null) {
            return applicable;
        }
        for (DynamicObject range : scenarios) {
            Object member = range.get(prefix + "scenariomeb");
            long memberId = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id")
                    : member == null ? 0L : Long.parseLong(member.toString());
            if (memberId == 0L) {
                continue;
            }
            String scope = range.getString(prefix + "scenarioscope");
            Set<Pair<Long, String>> covered = cache.computeIfAbsent(memberId + "|" + scope, k -> scenes(modelId, memberId, scope));
            if (ExceptEnum.EXCEPT.getCode().equals(range.getString(prefix + "isexcept"))) {
                covered.forEach(p -> excepted.add(p.p1));
            } else {
                applicable.addAll(covered);
            }
        }
        applicable.removeIf(p -> excepted.contains(p.p1));
        return applicable;
    }

    private static Set<Pair<Long, String>> scenes(long modelId, long memberId, String scope) {
        Map<Long, Integer> scopes = new HashMap<>(1);
        scopes.put(memberId, scope == null || scope.trim().isEmpty() ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(scope.trim()));
        Set<Long> ids = DimensionScope.resolve("bcm_scenemembertree", modelId, null, scopes);
        Set<Pair<Long, String>> result = new LinkedHashSet<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject scene : QueryServiceHelper.query("bcm_scenemembertree", "id,number",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                result.add(Pair.onePair(scene.getLong("id"), scene.getString("number")));
            }
        }
        return result;
    }

    /**
     * The templates, of those given, that apply to the scenario and are assigned to one of the organisations
     * (by number): an assignment row (bcm_checktmplassignentry) names an organisation with a scope. With an
     * elimination type other than "all", only templates of the catalogs of those numbers (comma separated).
     */
    public static Set<Long> queryDispensedTmpls(long modelId, Long sceneId, Set<Long> tmplIds, String offsetType, Set<String> orgNumbers) {
        Set<Long> result = new LinkedHashSet<>(8);
        if (tmplIds == null || tmplIds.isEmpty() || orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        Set<Long> candidates = new HashSet<>(tmplIds);
        if (sceneId != null) {
            candidates.retainAll(getApplySceneTmpls(modelId, sceneId));
        }
        if (offsetType != null && !offsetType.isEmpty() && !"all".equals(offsetType)) {
            Set<Long> ofType = new HashSet<>(8);
            for (DynamicObject tmpl : QueryServiceHelper.query("bcm_checktmpl", "id", new QFilter[]{new QFilter("id", "in", candidates),
                    new QFilter("templatecatalog.number", "in", Arrays.asList(offsetType.split(",")))})) {
                ofType.add(tmpl.getLong("id"));
            }
            candidates.retainAll(ofType);
        }
        if (candidates.isEmpty()) {
            return result;
        }
        Set<Long> orgIds = new HashSet<>(orgNumbers.size());
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            orgIds.add(org.getLong("id"));
        }
        for (DynamicObject assign : QueryServiceHelper.query("bcm_checktmplassignentry", "template,entity,range",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "in", candidates)})) {
            long template = assign.getLong("template");
            if (result.contains(template) || assign.getLong("entity") == 0L) {
                continue;
            }
            Map<Long, Integer> scope = new HashMap<>(1);
            scope.put(assign.getLong("entity"), assign.getInt("range") == 0 ? RangeEnum.VALUE_10.getValue() : assign.getInt("range"));
            Set<Long> covered = DimensionScope.resolve("bcm_entitymembertree", modelId, null, scope);
            if (covered.stream().anyMatch(orgIds::contains)) {
                result.add(template);
            }
        }
        return result;
    }

    /**
     * The templates, of those given, in effect in the period of the year: a template's effective rows include
     * (applytype "1") or exclude year and period pairs, a row without a year standing for every year (its year
     * scope: this year, or this and later ones) and one without a period for every period; with no include row
     * every pair is in before the excludes. A template without rows, or a call without year or period, keeps them.
     */
    public static Set<Long> queryEffectiveTmpls(long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Set<Long> result = new LinkedHashSet<>(8);
        if (tmplIds == null || tmplIds.isEmpty()) {
            return result;
        }
        if (yearId == null || periodId == null) {
            result.addAll(tmplIds);
            return result;
        }
        List<Long> allYears = new ArrayList<>(8);
        for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            allYears.add(year.getLong("id"));
        }
        for (DynamicObject tmpl : BusinessDataServiceHelper.load("bcm_checktmpl", "id,effective", new QFilter[]{new QFilter("id", "in", tmplIds)})) {
            DynamicObjectCollection rows = tmpl.getDynamicObjectCollection("effective");
            if (rows == null || rows.isEmpty()) {
                result.add(tmpl.getLong("id"));
                continue;
            }
            boolean in = rows.stream().noneMatch(r -> "1".equals(r.getString("applytype")));
            for (DynamicObject row : rows) {
                long year = row.getLong("effectiveyear_id");
                long period = row.getLong("effectiveperiod_id");
                boolean yearHit = year == 0L || ConvertDifferenceHandle.getEffectiveYears(year, row.getString("yearscope"), allYears).contains(yearId);
                boolean hit = yearHit && (period == 0L || period == periodId);
                if (hit) {
                    in = "1".equals(row.getString("applytype"));
                    if (!in) {
                        break;
                    }
                }
            }
            if (in) {
                result.add(tmpl.getLong("id"));
            }
        }
        return result;
    }

    /**
     * After reconciliation records of merge nodes changed, the smart-merge check status of those nodes in the
     * period (their entity-currency merge control rows) goes back to not checked ("A").
     */
    public static void updateSmartMergeCheckStatus(long modelId, long sceneId, long yearId, long periodId, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,checkstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds), new QFilter("currencytype", "=", "EC")});
        for (DynamicObject row : rows) {
            row.set("checkstatus", "A");
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * Un-confirms the reconciliation records: each goes back to not confirmed (status 1) and the elimination
     * entries generated from its entries (linked by bcm_linkadjust_mapping) are deleted with their rows and links.
     * The result names, by cause, the records that could not be un-confirmed; none here.
     */
    public static Map<String, Pair<Set<Long>, String>> unAuditBatch(Collection<Long> recordIds, String entityNumber, CheckParam param) {
        Map<String, Pair<Set<Long>, String>> refused = new LinkedHashMap<>(4);
        if (recordIds == null || recordIds.isEmpty()) {
            return refused;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,status,entryentity",
                new QFilter[]{new QFilter("id", "in", recordIds)});
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            record.set("status", 1);
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                entries.forEach(e -> entryIds.add(e.getLong("id")));
            }
        }
        if (!entryIds.isEmpty()) {
            QFilter links = new QFilter("model", "=", param.getModel().p1)
                    .and(new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()))
                    .and(new QFilter("linkid", "in", entryIds));
            Set<Long> adjustIds = new HashSet<>(8);
            for (DynamicObject link : QueryServiceHelper.query("bcm_linkadjust_mapping", "elim", new QFilter[]{links})) {
                adjustIds.add(link.getLong("elim"));
            }
            if (!adjustIds.isEmpty()) {
                DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", adjustIds)});
                DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", adjustIds)});
            }
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{links});
        }
        SaveServiceHelper.save(records);
        return refused;
    }

    private static String sign(DiffModeEnum mode, DiffMethodEnum method) {
        return method == DiffMethodEnum.EMPTY ? String.valueOf(mode.getValue()) : mode.getValue() + "." + method.getValue();
    }

    private static Pair<DiffModeEnum, DiffMethodEnum> toPair(String sign) {
        String[] parts = sign.split("\\.");
        DiffMethodEnum method = parts.length > 1 ? DiffMethodEnum.getEnum(Integer.parseInt(parts[1])) : DiffMethodEnum.EMPTY;
        return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(parts[0])), method);
    }

    /**
     * The lock key of the check records of one merge entity in the param's model, scenario, year and period: a
     * confirm and a difference process on the same entity take the same key.
     */
    public static String getMergeEntityForCheckRecordKey(CheckParam param, Pair<Long, String> entity) {
        return String.join("_", "bcm_checkrecord", String.valueOf(param.getModel().p1), String.valueOf(param.getScene().p1),
                String.valueOf(param.getYear().p1), String.valueOf(param.getPeriod().p1), String.valueOf(entity.p1));
    }
}
