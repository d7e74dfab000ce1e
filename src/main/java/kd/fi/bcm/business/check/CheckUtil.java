package kd.fi.bcm.business.check;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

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
        Map<String, Set<Long>> resolved = new HashMap<>(16);
        for (DynamicObject tmpl : BusinessDataServiceHelper.load(entity, "id,scenario,scenarios",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection scenarios = tmpl.getDynamicObjectCollection("scenarios");
            if (scenarios == null || scenarios.isEmpty()) {
                if (tmpl.getLong("scenario_id") == sceneId) {
                    result.add(tmpl.getLong("id"));
                }
                continue;
            }
            boolean applies = false;
            boolean excepted = false;
            for (DynamicObject range : scenarios) {
                long member = range.getLong("scenariomeb_id");
                String scope = range.getString("scenarioscope");
                Set<Long> covered = resolved.computeIfAbsent(member + "|" + scope, k -> {
                    Map<Long, Integer> scopes = new HashMap<>(1);
                    scopes.put(member, scope == null || scope.trim().isEmpty()
                            ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(scope.trim()));
                    return DimensionScope.resolve("bcm_scenemembertree", modelId, null, scopes);
                });
                if (covered.contains(sceneId)) {
                    if (ExceptEnum.EXCEPT.getCode().equals(range.getString("isexcept"))) {
                        excepted = true;
                    } else {
                        applies = true;
                    }
                }
            }
            if (applies && !excepted) {
                result.add(tmpl.getLong("id"));
            }
        }
        return result;
    }

    private static String sign(DiffModeEnum mode, DiffMethodEnum method) {
        return method == DiffMethodEnum.EMPTY ? String.valueOf(mode.getValue()) : mode.getValue() + "." + method.getValue();
    }

    private static Pair<DiffModeEnum, DiffMethodEnum> toPair(String sign) {
        String[] parts = sign.split("\\.");
        DiffMethodEnum method = parts.length > 1 ? DiffMethodEnum.getEnum(Integer.parseInt(parts[1])) : DiffMethodEnum.EMPTY;
        return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(parts[0])), method);
    }
}
