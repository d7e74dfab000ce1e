package kd.fi.bcm.business.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;

/**
 * The model, scenario, year and period at which the organisation structure is looked at.
 */
public class FilterOrgStructParam {

    /**
     * Who asks (setFrom): elimination checks, a report of the same org.
     */
    public static final String FROM_CHECKELIM = "checkelim";

    public static final String FROM_REPORT_SAME = "reportsame";

    private String from;

    private boolean checkStructInfo = true;

    private final long modelId;

    private final long scenarioId;

    private final String yearNumber;

    private final long periodId;

    /**
     * The change records in effect found by the last org filter: org number, org id, record.
     */
    private final Table<String, Long, EntityBizRecord> effRecordDictionary = HashBasedTable.create();

    public FilterOrgStructParam(long modelId, long scenarioId, String yearNumber, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(long modelId, long scenarioId, long yearId, long periodId) {
        this(modelId, scenarioId, getYearNumber(yearId), periodId);
    }

    private static String getYearNumber(long yearId) {
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("id", "=", yearId)});
        return year == null ? null : year.getString("number");
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Whether the caller wants the org structure settings looked at besides the effective dates.
     */
    public boolean isCheckStructInfo() {
        return checkStructInfo;
    }

    public void setCheckStructInfo(boolean checkStructInfo) {
        this.checkStructInfo = checkStructInfo;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Table<String, Long, EntityBizRecord> getEffRecordDictionary() {
        return effRecordDictionary;
    }
}
