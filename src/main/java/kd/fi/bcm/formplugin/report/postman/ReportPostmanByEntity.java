/*
 * Tab strategy for entity ordering: one entity shown with several templates, where each pair holds
 * the template key in p1. Tab keys combine the entity, or a non-zero base entity when one is set,
 * with the template key and a random long. equals and hashCode use the entity, year, currency,
 * period and the pairs in order. They ignore scenario, model, version and the base entity.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportPostmanByEntity extends AbstractReportPostman {

    private static final long serialVersionUID = 1L;
    private Object entityPK;

    /**
     * The factory sets this from "entity.copyfrom" when that property exists; a null value or one
     * printing as "0" means no base entity.
     */
    public void setBaseEntityPK(Object baseEntityPK) {
        this.baseEntityPK = baseEntityPK;
    }

    private Object baseEntityPK;

    public ReportPostmanByEntity(Object entityPK, Object scenarioPK,
                                 Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.entityPK = entityPK;
    }

    public ReportPostmanByEntity(Object entityPK, Object scenarioPK,
                                 Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
        this.entityPK = entityPK;
    }


    /**
     * Stores the template key as p1 and the report key as p2, which is the order that
     * getTemplatePK and getTabKey read.
     */
    public void addTemplateAndRptPair(Object tmplPK, Object rptPK) {
        addPair(tmplPK, rptPK);
    }

    @SdkDeprecated @Override
    public String getTabKey(Pair<Object, Object> pairs) {
        // Falls back to entityPK when baseEntityPK is null or prints as "0". Example: entity 100,
        // base 0 and template 7 give "100|7|" followed by a random long, so repeated calls for the
        // same pair usually give different keys.
        String key = (baseEntityPK == null || "0".equals(baseEntityPK.toString())) ? entityPK.toString() : baseEntityPK.toString();
        return key + "|" + pairs.p1 + "|" + random.nextLong();
    }


    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_ENT;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> pairs) {
        return entityPK;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> pairs) {
        return pairs.p1;
    }

    /**
     * Under entity ordering, each pair is sorted by its template key.
     */
    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> pairs) {
        return this.getTemplatePK(pairs);
    }

    @Override
    public Object getSortViewPK() {
        return entityPK;
    }


    @Override
    public int hashCode() {
        // Pairs are compared as an array, so the same pairs in another order give a different
        // hash; this matches equals below.
        return new HashCodeBuilder().append(entityPK).append(this.getYearPK()).append(this.getCurrencyPK()).append(this.getPeriodPK()).append(this.getPairs().toArray()).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportPostmanByEntity)) {
            return false;
        }
        ReportPostmanByEntity t = (ReportPostmanByEntity) o;
        return new EqualsBuilder().append(entityPK, t.entityPK).append(this.getYearPK(), t.getYearPK()).append(this.getCurrencyPK(), t.getCurrencyPK()).append(this.getPeriodPK(), t.getPeriodPK()).append(this.getPairs().toArray(), t.getPairs().toArray()).isEquals();
    }

}
