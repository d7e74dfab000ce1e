/*
 * Holds one row of the continue settings: a scenario scope, an org scope and a growing list of
 * effective-period settings. The scopes are only stored and returned here. The period settings are
 * turned into two forms: a map of composite keys to sorted period ids for the period dialog, and
 * display text. The display text fetches year and period numbers in one batched query per member
 * tree before it builds each setting's piece. EffectivePeriodParam holds one setting and copies
 * the period set it is given.
 */
package kd.fi.bcm.business.adjust.model.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;

/**
 * One row of the continue settings of adjustment entries (bcm_continuesetting): the scenarios it
 * applies to, the entities it doesn't apply to and the periods in which it takes effect.
 */
public class ContinueParamScopeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimensionVersionScope scenarioSet;
    private DimensionVersionScope noEffectOrg;
    /**
     * Starts empty and only grows through addEffectiveSet; getEffectiveSet hands out this live
     * list, so callers can change it directly.
     */
    private final List<EffectivePeriodParam> effectiveSet = new ArrayList<>(4);

    public DimensionVersionScope getScenarioSet() {
        return scenarioSet;
    }

    public void setScenarioSet(DimensionVersionScope scenarioSet) {
        this.scenarioSet = scenarioSet;
    }

    public DimensionVersionScope getNoEffectOrg() {
        return noEffectOrg;
    }

    public void setNoEffectOrg(DimensionVersionScope noEffectOrg) {
        this.noEffectOrg = noEffectOrg;
    }

    public List<EffectivePeriodParam> getEffectiveSet() {
        return effectiveSet;
    }

    /**
     * Duplicates are not checked: a setting added twice appears twice in the display text, but in
     * getEffectiveSelectRange the second one overwrites the first, because both give the same key.
     */
    public void addEffectiveSet(EffectivePeriodParam param) {
        effectiveSet.add(param);
    }

    /**
     * The effective periods as the period dialog takes them: "seq@yearId@applytype@yearscope" to
     * the period ids ("null" for no year).
     */
    public Map<String, Set<Long>> getEffectiveSelectRange() {
        // LinkedHashMap keeps the settings in the order they were added.
        Map<String, Set<Long>> result = new LinkedHashMap<>(8);
        for (EffectivePeriodParam param : effectiveSet) {
            // String concatenation writes a null part as "null": seq "2" with no year, applytype
            // "x" and yearscope "y" gives "2@null@x@y". Settings that share all four parts
            // collide, and the later one wins. The TreeSet copy sorts the ids ascending and does
            // not share the setting's own set.
            result.put(param.getSeq() + "@" + param.getEffectiveyear() + "@" + param.getApplytype() + "@" + param.getYearscope(),
                    new TreeSet<>(param.getEffectivePeriod()));
        }
        return result;
    }

    /**
     * The effective periods as shown in the row: per setting the year number (or "所有年") and the
     * period numbers, settings parted by ";".
     */
    public String getEffectiveSelectStr(long modelId) {
        // Ids are gathered from every setting first, so two queries serve all settings instead of
        // two per setting.
        Set<Long> yearIds = new HashSet<>(8);
        Set<Long> periodIds = new HashSet<>(16);
        for (EffectivePeriodParam param : effectiveSet) {
            // A null year means every year, so there is nothing to look up.
            if (param.getEffectiveyear() != null) {
                yearIds.add(param.getEffectiveyear());
            }
            periodIds.addAll(param.getEffectivePeriod());
        }
        Map<Long, String> years = numbers("bcm_fymembertree", modelId, yearIds);
        Map<Long, String> periods = numbers("bcm_periodmembertree", modelId, periodIds);
        List<String> texts = new ArrayList<>(effectiveSet.size());
        for (EffectivePeriodParam param : effectiveSet) {
            // A year id with no number in this model shows as the id itself.
            String year = param.getEffectiveyear() == null ? ResManager.loadKDString("所有年", "ContinueParamScopeData_0", "fi-bcm-business")
                    : years.getOrDefault(param.getEffectiveyear(), String.valueOf(param.getEffectiveyear()));
            // Periods are sorted by id, not by number. Unknown ids show as the id: periods {12, 3}
            // with no numbers found give "3,12".
            String period = new TreeSet<>(param.getEffectivePeriod()).stream().map(id -> periods.getOrDefault(id, String.valueOf(id)))
                    .collect(Collectors.joining(","));
            // A setting with no periods shows only its year. A year numbered Y1 with periods P1
            // and P2 gives "Y1:P1,P2", and a second setting for every year with no periods makes
            // the whole text "Y1:P1,P2;所有年".
            texts.add(period.isEmpty() ? year : year + ":" + period);
        }
        return String.join(";", texts);
    }

    /**
     * Maps ids to numbers within the model. An empty id set skips the query and returns an empty
     * map. Ids not found in the model are left out, and callers fall back to the id.
     */
    private static Map<Long, String> numbers(String entity, long modelId, Set<Long> ids) {
        Map<Long, String> result = new HashMap<>(16);
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)})) {
                result.put(row.getLong("id"), row.getString("number"));
            }
        }
        return result;
    }

    /**
     * One effective-period setting: the year (null for every year), how it applies, the year scope
     * and the periods.
     */
    public static class EffectivePeriodParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private String seq;
        private Long effectiveyear;
        private String applytype;
        private String yearscope;
        private Set<Long> effectivePeriod = new HashSet<>(16);

        public String getSeq() {
            return seq;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public Long getEffectiveyear() {
            return effectiveyear;
        }

        public void setEffectiveyear(Long effectiveyear) {
            this.effectiveyear = effectiveyear;
        }

        public String getApplytype() {
            return applytype;
        }

        public void setApplytype(String applytype) {
            this.applytype = applytype;
        }

        public String getYearscope() {
            return yearscope;
        }

        public void setYearscope(String yearscope) {
            this.yearscope = yearscope;
        }

        public Set<Long> getEffectivePeriod() {
            return effectivePeriod;
        }

        public void setEffectivePeriod(Set<Long> effectivePeriod) {
            // Stores a fresh copy, with null becoming an empty set. Later changes to the caller's
            // set do not reach here, but getEffectivePeriod returns the stored set itself.
            this.effectivePeriod = effectivePeriod == null ? new HashSet<>(16) : new HashSet<>(effectivePeriod);
        }
    }
}
