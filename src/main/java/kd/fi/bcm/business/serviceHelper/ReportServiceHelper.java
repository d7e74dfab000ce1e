package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.reportlist.event.ReportStatusOpAfterEvent;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.reportlist.validate.ReportListValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.model.ResultBox;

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

    /**
     * Whether a commit in the scenario must find the subordinate orgs' reports committed first: model
     * parameter CM034 is on.
     */
    public static boolean isNeedCheckForCM034(Long modelId, DynamicObject scenario) {
        return scenario != null && ConfigServiceHelper.getBoolParam(modelId, "CM034");
    }

    /** Whether a data collection of the template for the organisation (its base member) is ready or running. */
    public static boolean checkIsExcute(long templateId, long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return !getExcutingRecords(Collections.singleton(templateId), modelId, scenarioId, yearId, periodId,
                Collections.singleton(orgId)).isEmpty();
    }

    /** The data collections (bcm_datacollect) of the templates and organisations that are ready or running. */
    public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds, long modelId, long scenarioId, long yearId,
            long periodId, Set<Long> orgIds) {
        Set<Long> baseOrgs = QueryMemberDetailsHelper.change2BaseMember(new HashSet<>(orgIds));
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

    /**
     * Saves the empty text row (bcm_nofinancialentity) that goes with the report record of a
     * non-financial template, under the given id.
     */
    public static void saveNewNofinancialRecords(long id, Object modelId, Object currencyId, Object entityId, Object yearId,
            Object periodId, Long templateId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
        row.set("id", id);
        row.set("model", modelId);
        row.set("currency", currencyId);
        row.set("entity", entityId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("template", templateId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The report list rows (bcm_reportlistentity) with the ids: their report, org, template and
     * status.
     */
    public static DynamicObjectCollection getListDataMap(List<Object> listIds) {
        return QueryServiceHelper.query("bcm_reportlistentity", "id,report.id,reportstatus,entity.id,entity.number,entity.name,"
                + "template.id,template.number,template.name", new QFilter[]{new QFilter("id", "in", listIds)});
    }

    /**
     * The fields of a report record as text by name (ids of its members): model, scene, fyear,
     * period, entity, template, currency, reportstatus, description.
     */
    public static Map<String, String> getDataMap(Long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity",
                "id,model,scene,fyear,period,entity,template,currency,reportstatus,description", new QFilter[]{new QFilter("id", "=", reportId)});
        Map<String, String> data = new HashMap<>(16);
        for (String field : new String[]{"id", "model", "scene", "fyear", "period", "entity", "template", "currency", "reportstatus", "description"}) {
            Object value = report.get(field);
            data.put(field, value == null ? null : String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        return data;
    }

    /**
     * The kind of report record (ReportType) a report page works on: a consolidation or
     * consolidation working paper page keeps working-sheet reports, any other page (and the report
     * query) ordinary ones.
     */
    public static String getReportType(boolean isCsl, boolean isCWPReport, boolean isFromReportQuery) {
        return !isFromReportQuery && (isCsl || isCWPReport) ? ReportType.CSTE.index
                : ReportType.NORMAL.index;
    }

    /**
     * Whether a report version snapshot of any of the reports (rows with id) is still running
     * (bcm_commitrptverlog status 0).
     */
    public static boolean checkCommitRptVerLog(DynamicObjectCollection reports) {
        List<Long> ids = new ArrayList<>(reports.size());
        reports.forEach(r -> ids.add(r.getLong("id")));
        return !ids.isEmpty() && QueryServiceHelper.exists("bcm_commitrptverlog", new QFilter[]{
                new QFilter("reportid", "in", ids), new QFilter("status", "=", "0")});
    }

    /**
     * Keeps the description given on commit or return (data "description") as a history row per
     * report (bcm_rptdescription: model, report, description, optype the action key, creator,
     * createtime).
     */
    public static void saveDescriptionData(long modelId, Object[] reportIds, Map<String, String> data, String opType) {
        List<DynamicObject> rows = new ArrayList<>(reportIds.length);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (Object reportId : reportIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescription");
            row.set("model", modelId);
            row.set("report", reportId);
            row.set("description", data.get("description"));
            row.set("optype", opType);
            row.set("creator", userId);
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * With the model's synchronised commit (parameter CM021, option syncrptcommit): an org whose
     * reports at the scenario, year and period of the committed reports are now all committed gets
     * its merge control flow in its own currency submitted; a refused submit is shown on the view.
     */
    public static void synCommitMergeStatus(long modelId, List<Object> reportIds, IFormView view) {
        if (reportIds.isEmpty() || !ConfigServiceHelper.getBoolParam(modelId, "CM021", "syncrptcommit")) {
            return;
        }
        Map<String, DynamicObject> orgs = new LinkedHashMap<>(8);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity",
                "model.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,entity.id,entity.number",
                new QFilter[]{new QFilter("id", "in", reportIds)})) {
            orgs.putIfAbsent(String.join("|", report.getString("entity.id"), report.getString("scene.id"), report.getString("fyear.id"),
                    report.getString("period.id")), report);
        }
        for (DynamicObject r : orgs.values()) {
            boolean open = QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("entity", "=", r.getLong("entity.id")), new QFilter("scene", "=", r.getLong("scene.id")),
                    new QFilter("fyear", "=", r.getLong("fyear.id")), new QFilter("period", "=", r.getLong("period.id")),
                    new QFilter("reportstatus", "!=", ReportStatusEnum.COMMIT.status())});
            if (open) {
                continue;
            }
            FixedItem item = FixedItem.newOne(
                    SimpleItem.newOne(modelId, r.getString("model.number")),
                    SimpleItem.newOne(r.getLong("scene.id"), r.getString("scene.number")),
                    SimpleItem.newOne(r.getLong("fyear.id"), r.getString("fyear.number")),
                    SimpleItem.newOne(r.getLong("period.id"), r.getString("period.number")),
                    SimpleItem.newOne(r.getLong("entity.id"), r.getString("entity.number")));
            Map<String, Object> condition = new HashMap<>(8);
            condition.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
            condition.put("isEc", "EC");
            condition.put("includeson", "1");
            ResultBox result = MergeControlService.getInstance().stageOp(item, condition);
            if (!result.isSuccess() && view != null) {
                view.showTipNotification(result.getMessageText());
            }
        }
    }

    /**
     * The stage each of the templates (by number) is distributed to in the scenario's stages
     * (bcm_distributionstage: model, stage, templatenum).
     */
    public static Map<String, Long> getTmpDisStages(long modelId, long scenarioId, Set<String> templateNumbers) {
        Set<Long> stageIds = new HashSet<>(8);
        StageServiceHelper.getEnableStageInfo(modelId, scenarioId).forEach(t -> stageIds.add(t.p1));
        Map<String, Long> result = new HashMap<>(templateNumbers.size());
        if (stageIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_distributionstage", "stage.id,templatenum", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("stage", "in", stageIds), new QFilter("templatenum", "in", templateNumbers)})) {
            result.put(row.getString("templatenum"), row.getLong("stage.id"));
        }
        return result;
    }

    /**
     * Per org number and its currency number, the stages whose flow the org has submitted or
     * archived (bcm_mergestagestatus ecflowstatus B or C) at the scenario, year and period.
     */
    public static com.google.common.collect.Table<String, String, Set<Long>> getCommitOrAchiveStages(long modelId, long scenarioId,
            long yearId, long periodId, Set<String> orgNumbers) {
        com.google.common.collect.Table<String, String, Set<Long>> result = com.google.common.collect.HashBasedTable.create();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, String> orgs = new HashMap<>(orgNumbers.size());
        for (String number : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, number);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                orgs.put(org.getId(), number);
            }
        }
        if (orgs.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestagestatus", "org,stage,ecflowstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("org", "in", orgs.keySet()), new QFilter("ecflowstatus", "in", Arrays.asList("B", "C"))})) {
            String orgNumber = orgs.get(row.getLong("org"));
            String currency = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getCurrency();
            Set<Long> stages = result.get(orgNumber, currency);
            if (stages == null) {
                stages = new HashSet<>(4);
                result.put(orgNumber, currency, stages);
            }
            stages.add(row.getLong("stage"));
        }
        return result;
    }

    /**
     * The check outcome (CheckResultenum) of each selected report row, keyed by its org and
     * template id: the results of the check formulas at the members of filterNums (numbers of
     * model, scenario, year, period, currency; EC and DC read each org in its own currency) under
     * the consolidation scheme. With containsChild an org also fails when a direct child of it
     * fails on the template. The remaining arguments describe the page the check runs from; the
     * stored results do not depend on them.
     */
    public static Map<Pair<Long, Long>, CheckResultenum> checkUpChkForCt(
            Map<String, String> filterNums, DynamicObject[] rows, boolean containsChild, boolean fromCompiling, long modelId,
            String modelNumber, boolean isCsl, boolean isCWPReport, boolean isFromReportQuery, boolean isCycleTablesView,
            boolean isShowCTStatus, Object[] selectedPks, long cslschemeId) {
        Map<Pair<Long, Long>, CheckResultenum> result = new HashMap<>(16);
        if (rows == null || rows.length == 0) {
            return result;
        }
        long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, filterNums.get("scenario")).getId();
        long yearId = MemberReader.findFyMemberByNum(modelNumber, filterNums.get("year")).getId();
        long periodId = MemberReader.findPeriodMemberByNum(modelNumber, filterNums.get("period")).getId();
        String currency = filterNums.get("currency");
        boolean own = "EC".equals(currency) || "DC".equals(currency);
        long currencyId = own ? 0L : MemberReader.findCurrencyMemberByNum(modelNumber, currency).getId();
        Map<Long, Set<Long>> children = new HashMap<>(rows.length);
        Set<Long> orgIds = new HashSet<>(rows.length * 2);
        for (DynamicObject row : rows) {
            long orgId = row.getLong("entity.id");
            orgIds.add(orgId);
            if (containsChild) {
                Set<Long> kids = MemberReader.findEntityMemberById(modelId, orgId).getChildrenIds();
                children.put(orgId, kids);
                orgIds.addAll(kids);
            }
        }
        Map<Long, Long> orgCurrency = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject cy = own ? OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId) : null;
            orgCurrency.put(orgId, own ? (cy == null ? 0L : cy.getLong("id")) : currencyId);
        }
        Map<String, Pair<Integer, Integer>> statusMap = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper
                .getChkStatusMap(modelId, orgIds, yearId, scenarioId, periodId, orgCurrency, cslschemeId);
        for (DynamicObject row : rows) {
            long orgId = row.getLong("entity.id");
            long templateId = row.getLong("template.id");
            CheckResultenum outcome = outcome(statusMap, cslschemeId, orgId, templateId, orgCurrency.get(orgId), own);
            for (Long child : children.getOrDefault(orgId, new HashSet<>(0))) {
                if (outcome(statusMap, cslschemeId, child, templateId, orgCurrency.get(child), own)
                        == CheckResultenum.FAIL) {
                    outcome = CheckResultenum.FAIL;
                }
            }
            result.put(Pair.onePair(orgId, templateId), outcome);
        }
        return result;
    }

    private static CheckResultenum outcome(Map<String, Pair<Integer, Integer>> statusMap,
            long cslschemeId, long orgId, long templateId, Long currencyId, boolean own) {
        int index = ChkCheckStatusHelper.getStatus(String.valueOf(cslschemeId), String.valueOf(orgId),
                templateId, String.valueOf(currencyId), statusMap, own).p2;
        for (CheckResultenum e : CheckResultenum.values()) {
            if (e.getIndex() == index) {
                return e;
            }
        }
        return CheckResultenum.NOFORMULA;
    }

    /**
     * Runs the custom checks (ReportListValidator services) on the selected report list rows and
     * gives them back with their results.
     */
    public static List<ReportListValidator> validateReportList(DynamicObject[] reports) {
        List<ReportListValidator> validators = new ArrayList<>(4);
        for (ReportListValidator validator
                : ServiceLoader.load(ReportListValidator.class)) {
            validator.validate(reports);
            validators.add(validator);
        }
        return validators;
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

    /**
     * The report records with the ids (bcm_reportentity), with their template's group.
     */
    public static DynamicObjectCollection queryReport(List<Object> reportIds) {
        return QueryServiceHelper.query("bcm_reportentity", "id,model,scene,fyear,period,entity,template,template.group,"
                + "currency,currency.number,reportstatus", new QFilter[]{new QFilter("id", "in", reportIds)});
    }

    /**
     * The cycle table report records with the ids (bcm_cycletablereport).
     */
    public static DynamicObjectCollection queryCycleTableReport(List<Object> reportIds) {
        return QueryServiceHelper.query("bcm_cycletablereport", "id,model,scene,fyear,period,entity,cycletable,cycletable.id,"
                + "currency,currency.number,cycletabstatus", new QFilter[]{new QFilter("id", "in", reportIds)});
    }

    /**
     * The template groups committed for the report's model, scenario, year, period, org and currency.
     */
    public static Set<Long> getCommitTemplateByReport(DynamicObject report) {
        return getCommitTemplateByReport(report.getLong("model"), report.getLong("scene"), report.getLong("fyear"),
                report.getLong("period"), report.getLong("entity"), report.getString("currency.number"));
    }

    /**
     * The template groups whose report is committed for the org on the scenario, year and period in the currency.
     */
    public static Set<Long> getCommitTemplateByReport(long modelId, long sceneId, long yearId, long periodId, long orgId,
            String currencyNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("scene", "=", sceneId).and("fyear", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and("currency.number", "=", currencyNumber)
                .and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
        Set<Long> groups = new HashSet<>(16);
        QueryServiceHelper.query("bcm_reportentity", "template.group", filter.toArray())
                .forEach(e -> groups.add(e.getLong("template.group")));
        return groups;
    }

    /**
     * Of the cycle tables, those committed for the cycle table report's model, scenario, year, period, org and
     * currency.
     */
    public static Set<Long> getCommitCycleTableByReport(DynamicObject report, Set<Long> cycleIds) {
        return getCommitCycleTableByReport(report.getLong("model"), report.getLong("scene"), report.getLong("fyear"),
                report.getLong("period"), report.getLong("entity"), report.getString("currency.number"), cycleIds);
    }

    /**
     * Of the cycle tables, those whose cycle table report is committed for the org on the scenario, year and
     * period in the currency.
     */
    public static Set<Long> getCommitCycleTableByReport(long modelId, long sceneId, long yearId, long periodId, long orgId,
            String currencyNumber, Set<Long> cycleIds) {
        QFilter filter = new QFilter("model", "=", modelId).and("scene", "=", sceneId).and("fyear", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and("currency.number", "=", currencyNumber)
                .and("cycletable", "in", cycleIds).and("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
        Set<Long> committed = new HashSet<>(16);
        QueryServiceHelper.query("bcm_cycletablereport", "cycletable", filter.toArray())
                .forEach(e -> committed.add(e.getLong("cycletable")));
        return committed;
    }
}
