package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.reportlist.event.ReportStatusOpAfterEvent;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Services of report records (bcm_reportentity: model, scene, fyear, period, entity, template,
 * currency, reportstatus A unwoven / B weaving / C complete / D committed / E sent back,
 * description, modifier, modifytime).
 */
public final class ReportServiceHelper {

    private static final String CURRENCY_MEMBER = "bcm_currencymembertree";

    private ReportServiceHelper() {
    }

    /**
     * The currency member of the model standing for a base-data currency (bd_currency, matched
     * by number); when the id is already one of the model's currency members, that member.
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object currencyId, Object modelId) {
        return loadCurrencyMemberByDBCurrency(currencyId, modelId, "id,number,name,dimension");
    }

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object currencyId, Object modelId, String selectFields) {
        if (currencyId == null || modelId == null) {
            return null;
        }
        Object model = modelId instanceof DynamicObject ? ((DynamicObject) modelId).getPkValue() : modelId;
        long id = Long.parseLong(String.valueOf(currencyId instanceof DynamicObject ? ((DynamicObject) currencyId).getPkValue() : currencyId));
        long mid = Long.parseLong(String.valueOf(model));
        DynamicObject[] own = BusinessDataServiceHelper.load(CURRENCY_MEMBER, selectFields,
                new QFilter[]{new QFilter("id", "=", id), new QFilter("model", "=", mid)});
        if (own.length > 0) {
            return own[0];
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "number", new QFilter[]{new QFilter("id", "=", id)});
        if (currency == null) {
            return null;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(CURRENCY_MEMBER, selectFields,
                new QFilter[]{new QFilter("number", "=", currency.getString("number")), new QFilter("model", "=", mid)});
        return members.length == 0 ? null : members[0];
    }

    /** The fields of a report row by name (e.g. "template.name", "entity.id"). */
    public static Map<String, Object> getMap(DynamicObject report) {
        Map<String, Object> map = new HashMap<>(32);
        for (IDataEntityProperty property : report.getDataEntityType().getProperties()) {
            map.put(property.getName(), report.get(property.getName()));
        }
        return map;
    }

    /**
     * The checks before a report is completed: the cycle table allows it, the organisation's data
     * period is open and no data collection runs on the report. The report's own status is
     * checked by the caller. Null when nothing stands in the way, else the message.
     */
    public static String verifyCompeteStatus(Map<String, Object> report, String status, long modelId, String modelNumber,
            DynamicObject scenario, DynamicObject year, DynamicObject period, boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString("%s：所在套表已编制完成或已上报，不能执行编制完成操作。",
                    "ReportServiceHelper_0", "fi-bcm-business"), name(report, cycleTableName));
        }
        return verifyOpen(report, modelId, scenario, year, period);
    }

    /** Only a completed report can go back to weaving. */
    public static String verifyCancelStatus(Map<String, Object> report, String status, long modelId, String modelNumber,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, boolean isContinue,
            String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString("%s：所在套表已上报，不能撤销编制完成。", "ReportServiceHelper_1",
                    "fi-bcm-business"), name(report, cycleTableName));
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s：只有编制完成的报表才能撤销编制完成。", "ReportServiceHelper_2",
                    "fi-bcm-business"), name(report, null));
        }
        return verifyOpen(report, modelId, scenario, year, period);
    }

    /** A completed report can be committed while its data period is open. */
    public static String verifySubmitStatus(Map<String, Object> report, String status, long modelId, String modelNumber,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, Object rule,
            boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString("%s：所在套表未编制完成，不能上报。", "ReportServiceHelper_3",
                    "fi-bcm-business"), name(report, cycleTableName));
        }
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s：只有编制完成的报表才能上报。", "ReportServiceHelper_4",
                    "fi-bcm-business"), name(report, null));
        }
        return verifyOpen(report, modelId, scenario, year, period);
    }

    /** Only a committed report can be sent back. */
    public static String verifyBackStatus(Map<String, Object> report, String status, long modelId, String modelNumber,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, boolean isContinue,
            String cycleTableName) {
        if (!isContinue) {
            return String.format(ResManager.loadKDString("%s：所在套表未上报，不能打回。", "ReportServiceHelper_5",
                    "fi-bcm-business"), name(report, cycleTableName));
        }
        if (!ReportStatusEnum.COMMIT.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s：只有已上报的报表才能打回。", "ReportServiceHelper_6",
                    "fi-bcm-business"), name(report, null));
        }
        return null;
    }

    /**
     * Whether the organisation's ledger allows completing: its data period is open for the
     * scenario, year and period.
     */
    public static boolean verifyStatusAboutLedger(Map<String, Object> report, String status, long modelId,
            DynamicObject scenario, DynamicObject year, DynamicObject period) {
        return verifyOpen(report, modelId, scenario, year, period) == null;
    }

    /** Whether a data collection of the template for the organisation (its base member) is ready or running. */
    public static boolean checkIsExcute(long templateId, long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return !getExcutingRecords(java.util.Collections.singleton(templateId), modelId, scenarioId, yearId, periodId,
                java.util.Collections.singleton(orgId)).isEmpty();
    }

    /** The data collections (bcm_datacollect) of the templates and organisations that are ready or running. */
    public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds, long modelId, long scenarioId, long yearId,
            long periodId, Set<Long> orgIds) {
        Set<Long> baseOrgs = QueryMemberDetailsHelper.change2BaseMember(new java.util.HashSet<>(orgIds));
        return QueryServiceHelper.query("bcm_datacollect", "id,org,template.id,collectstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("fy", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("org", "in", baseOrgs), new QFilter("template.id", "in", templateIds),
                new QFilter("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index))});
    }

    /** Sets the status of the reports (with the current user and time as the last change). */
    public static List<ReportStatusOpAfterEvent> updateReportStatus(ReportStatusEnum status, Object[] reportIds) {
        List<ReportStatusOpAfterEvent> events = new ArrayList<>(reportIds.length);
        if (reportIds.length == 0) {
            return events;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,reportstatus,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(reportIds))});
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject report : reports) {
            report.set("reportstatus", status.status());
            report.set("modifier", userId);
            report.set("modifytime", now);
            events.add(new ReportStatusOpAfterEvent(report.getPkValue(), status));
        }
        SaveServiceHelper.save(reports);
        return events;
    }

    /** Keeps the description the user gave (data "description") on the reports. */
    public static void updateDescription(Object[] reportIds, Map<String, String> data) {
        if (reportIds.length == 0 || data == null) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,description",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(reportIds))});
        for (DynamicObject report : reports) {
            report.set("description", data.get("description"));
        }
        SaveServiceHelper.save(reports);
    }

    private static String verifyOpen(Map<String, Object> report, long modelId, DynamicObject scenario, DynamicObject year,
            DynamicObject period) {
        Object orgNumber = report.get("entity.number");
        if (orgNumber == null || scenario == null || year == null || period == null) {
            return null;
        }
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012") && !PeriodSettingHelper.checkPeriodStatus(modelId,
                orgNumber.toString(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            return String.format(ResManager.loadKDString("%s：组织的数据期间未打开。", "ReportServiceHelper_7",
                    "fi-bcm-business"), name(report, null));
        }
        Object templateId = report.get("template.id");
        Object orgId = report.get("entity.id");
        if (templateId != null && orgId != null && checkIsExcute(Long.parseLong(templateId.toString()), modelId,
                Long.parseLong(orgId.toString()), scenario.getLong("id"), year.getLong("id"), period.getLong("id"))) {
            return String.format(ResManager.loadKDString("%s：报表在公式取数中处于执行中状态，不可执行当前操作。",
                    "ReportServiceHelper_8", "fi-bcm-business"), name(report, null));
        }
        return null;
    }

    private static String name(Map<String, Object> report, String cycleTableName) {
        if (cycleTableName != null) {
            return cycleTableName;
        }
        Object name = report.get("template.name");
        return name == null ? String.valueOf(report.get("template.number")) : name.toString();
    }
}
