/*
 * Models a multi-tab report grouped by one template. Each pair added holds an entity and a report,
 * and every tab shows the shared template for its pair's entity. The tab key, entity and sort key
 * are each derived from a pair, while the template comes from the single field. Equality and
 * hashing use the template, year, currency, period and the ordered pairs.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A multi-tab report sorted by template: one template, each pair (entity, report) a tab.
 */
public class ReportPostmanByTemplate extends AbstractReportPostman {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every tab: getTemplatePK and getSortViewPK return it whatever pair they are given.
     */
    private Object templatePK;

    public ReportPostmanByTemplate(Object templatePK, Object scenarioPK,
                                   Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.templatePK = templatePK;
    }

    public ReportPostmanByTemplate(Object templatePK, Object scenarioPK,
                                   Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
        this.templatePK = templatePK;
    }

    /**
     * The pair is stored as (entity, report); p1 is read back as the entity key.
     */
    public void addEntityAndRptPair(Object entityPK, Object rptPK) {
        addPair(entityPK, rptPK);
    }

    @SdkDeprecated @Override
    public String getTabKey(Pair<Object, Object> pairs) {
        // Joins template, entity and a random long, e.g. "T|E|" plus that number, so two tabs on
        // the same pair still get distinct keys.
        return templatePK + "|" + pairs.p1 + "|" + random.nextLong();
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_TEMPLATE;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> pairs) {
        return pairs.p1;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> pairs) {
        return templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> pairs) {
        // Tabs under the one template are told apart by entity, so the pair's entity is the
        // primary sort value.
        return this.getEntityPK(pairs);
    }

    @Override
    public Object getSortViewPK() {
        return templatePK;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal postmen hash alike; toArray keeps
        // the pair order, so the same pairs in another order hash differently.
        return new HashCodeBuilder().append(templatePK).append(this.getYearPK()).append(this.getCurrencyPK()).append(this.getPeriodPK()).append(this.getPairs().toArray()).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportPostmanByTemplate)) {
            return false;
        }
        ReportPostmanByTemplate t = (ReportPostmanByTemplate) o;
        // Scenario, model and version take no part, so postmen differing only there count as
        // equal.
        return new EqualsBuilder().append(templatePK, t.templatePK).append(this.getYearPK(), t.getYearPK()).append(this.getCurrencyPK(), t.getCurrencyPK()).append(this.getPeriodPK(), t.getPeriodPK()).append(this.getPairs().toArray(), t.getPairs().toArray()).isEquals();
    }
}
