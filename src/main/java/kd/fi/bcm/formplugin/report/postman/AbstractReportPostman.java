/*
 * Base holder for the context of a multi-tab report view. It keeps scenario, year, period,
 * currency and model keys, an optional version key, a list of key pairs and a list of report-list
 * IDs. Subclasses choose the sort mode through getTabSort, and that choice drives both
 * isSortByEntity and getFormEntityNumber. Year and period can be changed after construction, while
 * the other keys are fixed by the constructor.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractReportPostman implements ITabSort {

    private static final long serialVersionUID = 1L;

    private Object scenarioPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object modelPK;
    private Object versionPK;

    /**
     * Never null, because both constructors create it. getPairs returns this same list, so changes
     * made by callers are seen here.
     */
    private List<Pair<Object, Object>> pairs;

    private List<Long> reportListIds = new ArrayList<>(8);

    /**
     * Shared by every instance; subclasses use it to vary tab keys between calls.
     */
    protected static final transient Random random = new Random();

    public AbstractReportPostman(Object scenarioPK, Object yearPK,
                                 Object periodPK, Object currencyPK, Object modelPK) {
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
        pairs = new ArrayList<>();
    }

    /**
     * Same as the five-key constructor, but also sets versionPK, which otherwise stays null.
     */
    public AbstractReportPostman(Object scenarioPK, Object yearPK,
                                 Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
        this.versionPK = versionPK;
        pairs = new ArrayList<>();
    }

    /**
     * 一对TemplateId和ReportListId
     */
    @SdkDeprecated
    public void addPair(Object t1, Object t2) {
        pairs.add(Pair.onePair(t1, t2));
    }

    public List<Pair<Object, Object>> getPairs() {
        return pairs;
    }

    @SdkDeprecated
    public Object getScenarioPK() {
        return scenarioPK;
    }

    @SdkDeprecated
    public Object getYearPK() {
        return yearPK;
    }

    @SdkDeprecated
    public Object getPeriodPK() {
        return periodPK;
    }

    @SdkDeprecated
    public Object getCurrencyPK() {
        return currencyPK;
    }

    public Object getModelPK() {
        return modelPK;
    }

    @SdkDeprecated public Object getVersionPK() {
        return versionPK;
    }

    /**
     * The mapping is crossed. Sorting by entity returns the number held by SORT_TEMPLATE, and
     * sorting by template returns the one held by SORT_ENT.
     */
    public String getFormEntityNumber() {
        return this.isSortByEntity() ? SortEnum.SORT_TEMPLATE.getEntityNumber() : SortEnum.SORT_ENT.getEntityNumber();
    }

    public abstract Object querySortPrimaryPK(Pair<Object, Object> pairs);

    @SdkDeprecated
    public abstract Object getSortViewPK();

    @SdkDeprecated
    public boolean isSortByEntity() {
        return SortEnum.SORT_ENT == this.getTabSort();
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Returns the live list rather than a copy, so additions made through it are kept.
     */
    public List<Long> getReportListId() {
        return reportListIds;
    }

    @SdkDeprecated
    public void addReportListId(Long reportListId) {
        this.reportListIds.add(reportListId);
    }

    public void setYearPK(Object yearPK) {
        this.yearPK = yearPK;
    }

    public void setPeriodPK(Object periodPK) {
        this.periodPK = periodPK;
    }
}
