/*
 * Holds the report-editing state of one organisation: six ids fixed at construction and six lists
 * of template ids, one list for each report status. Callers fill the lists by adding to the lists
 * the getters return, since those are the live fields. The combined views are built from those
 * lists on each call: getHasRptRecordTemplates joins five of them, getAllTemplates puts the
 * not-woven list in front, and getAllReportCount sums all six sizes. Nothing stops one template id
 * from being in two lists.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The report-editing state of one organisation for one model, scenario, year, period and
 * currency: the templates sorted by the status of their report (bcm_reportentity.reportstatus,
 * ReportStatusEnum): not yet woven, weaving, complete, committed, sent back, back applied.
 */
public class ReportEditStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor, so the lists always belong to this one combination;
     * no id is checked for zero or validity.
     */
    private final long modelId;
    private final long orgId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;

    /**
     * Each list is created once and never replaced, and callers change it directly through its
     * getter; it allows duplicates and keeps insertion order.
     */
    private final List<Long> unweaveTemplates = new ArrayList<>();
    private final List<Long> weavingTemplates = new ArrayList<>();
    private final List<Long> completeTemplates = new ArrayList<>();
    private final List<Long> commitTemplates = new ArrayList<>();
    private final List<Long> backTemplates = new ArrayList<>();
    private final List<Long> backapplyTemplates = new ArrayList<>();

    public ReportEditStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId,
            long currencyId) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public List<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public List<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public List<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public List<Long> getBackTemplates() {
        return backTemplates;
    }

    public List<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    /** The templates that already have a report record (every status but "not woven"). */
    public List<Long> getHasRptRecordTemplates() {
        // A new list on each call, so changing it leaves the status lists alone; the order is
        // weaving, complete, commit, back, backapply. Example: weaving [5] and commit [7, 8] give
        // [5, 7, 8].
        List<Long> all = new ArrayList<>();
        all.addAll(weavingTemplates);
        all.addAll(completeTemplates);
        all.addAll(commitTemplates);
        all.addAll(backTemplates);
        all.addAll(backapplyTemplates);
        return all;
    }

    /** All templates of the organisation, whatever their status. */
    public List<Long> getAllTemplates() {
        // Not-woven ids come first, then the ids with a record; an id held in two lists appears
        // twice.
        List<Long> all = new ArrayList<>(unweaveTemplates);
        all.addAll(getHasRptRecordTemplates());
        return all;
    }

    /**
     * Sums the sizes without building a list, so it equals getAllTemplates().size(); e.g. 2
     * not-woven plus 3 complete gives 5, with duplicates counted each time.
     */
    public int getAllReportCount() {
        return unweaveTemplates.size() + weavingTemplates.size() + completeTemplates.size()
                + commitTemplates.size() + backTemplates.size() + backapplyTemplates.size();
    }
}
