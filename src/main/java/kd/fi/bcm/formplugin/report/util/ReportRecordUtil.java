/*
 * Creates report records (bcm_reportentity) and cycle-table report records (bcm_cycletablereport),
 * and moves them between statuses such as weaving, complete, commit and back. The main path starts
 * with getReportParamForEPM, which builds a parameter map; the caller must also put a STATUS entry
 * in it. executeReportStatusToEPM then resolves the real currency and organization and splits the
 * requested templates into those that already have a record and those that do not. For a complete
 * operation it runs the check-relationship checks, verifies each record through
 * ReportServiceHelper, creates missing records through batchSaveNewReportRecords, and updates
 * every passing record in one transaction. Its result map uses the string constants below as keys,
 * and collectOpLogs adds the opName and opDescriptions entries that batchWriteLogs reads. Several
 * steps share data through ThreadCache entries: the executing-record maps put by
 * executeReportStatusToEPM and the template map put by getTemplateDyos.
 */
package kd.fi.bcm.formplugin.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless static helpers; the public string constants are the keys of the parameter map read by
 * executeReportStatusToEPM and of the result map it returns.
 */
public class ReportRecordUtil {

    /**
     * Read by executeReportStatusToEPM as the target status key and converted with toString, so it
     * must be present; getReportParamForEPM does not fill it.
     */
    public static final String STATUS = "Status";
    /**
     * Parameter-map keys; executeReportStatusToEPM casts each id value straight to Long, so
     * callers must store Long values, not ints or strings.
     */
    public static final String MODEL_ID = "ModelId";
    public static final String ENTITY_ID = "EntityId";
    public static final String SCENARIO_ID = "ScenarioId";
    public static final String YEAR_ID = "YearId";
    public static final String PERIOD_ID = "PeriodId";
    public static final String CURRENCY_ID = "CurrencyId";
    public static final String SCHEME_ID = "SchemeId";
    public static final String TEMPLATEREPORTS = "TemplateReports";
    public static final String SKIPCHK = "skipChk";


    /**
     * Shared logger used by batchSaveNewReportRecords for its diagnostic stack dump and by
     * execTmpRule for swallowed rule errors.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportRecordUtil.class);

    /**
     * Result-map keys filled at the end of executeReportStatusToEPM; OPNAME and OPDESCRIPTIONS are
     * only present when collectOpLogs finds operate messages for the status.
     */
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    public static final String MESSAGE = "message";
    public static final String TOTALMESSAGE = "totalMessage";
    public static final String SUCCESSREPORTS = "successReports";
    public static final String FAILREPORTS = "failReports";
    public static final String CHECKCHKFAILREPORTS = "checkCHKFailReports";
    public static final String OPNAME = "opName";
    public static final String OPDESCRIPTIONS = "opDescriptions";

    /**
     * 获取EPM操作参数
     *
     * @param modelId
     * @param fyId
     * @param scenarId
     * @param periodId
     * @param currencyId
     * @param orgId
     * @param schemeId
     * @param templateReports
     * @param skipChk
     * @return
     */
    public static Map<String, Object> getReportParamForEPM(long modelId, long fyId, long scenarId, long periodId, long currencyId, long orgId, long schemeId, Map<String, Long> templateReports, boolean skipChk) {
        // Holds the nine entries below; TEMPLATEREPORTS maps template ids written as strings,
        // which are turned back into Long with LongUtil.toLong when the map is processed.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put(MODEL_ID, modelId);
        paramMap.put(ENTITY_ID, orgId);
        paramMap.put(SCENARIO_ID, scenarId);
        paramMap.put(YEAR_ID, fyId);
        paramMap.put(PERIOD_ID, periodId);
        paramMap.put(CURRENCY_ID, currencyId);
        paramMap.put(SCHEME_ID, schemeId);
        paramMap.put(TEMPLATEREPORTS, templateReports);
        paramMap.put(SKIPCHK, skipChk);
        return paramMap;
    }

    /**
     * 更新周期表报表记录的状态
     *
     * @param status     状态
     * @param pks        周期表报表记录ID
     * @param result     状态校验结果
     * @param orgCtReportList
     */
    public static void updateCtReportStatus(ReportStatusEnum status, Object[] pks, String result, Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        // The report_entry sub-fields are loaded so that the entry collection can be cleared or
        // rebuilt on the same objects before they are saved.
        String selectFields = "id,model,cycletabstatus,cycletable, completer,completetime, commitor,committime,"
                + "firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,"
                + "fyear,period,scene,currency,currency.number,entity,report_entry,report_entry.report,report_entry.template";
        // Ids in pks that match no record are simply absent from the loaded array.
        QFilter filter = new QFilter("id", "in", pks);
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_cycletablereport", selectFields, new QFilter[]{filter});
        // The current user is recorded as completer, committer or sender-back, depending on the
        // target status.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject reportObject : reports) {
            // Marks the cases whose report_entry rows are rebuilt from orgCtReportList (successful
            // complete, and commit with any result); in every other case the entry rows are
            // cleared before saving.
            boolean flag = false;
            // Complete: a successful check stamps the completer and sets complete; an OTHER result
            // drops the record back to weaving; any other result leaves the status unchanged, but
            // its entries are still cleared.
            if (ReportStatusEnum.COMPLETE == status) {
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("completer", userId);
                    reportObject.set("completetime", new Date());
                    reportObject.set("cycletabstatus", ReportStatusEnum.COMPLETE.status());
                    flag = true;
                } else if (CheckResultEnum.OTHER.index.equals(result)) {
                    reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
                }

            } else if (ReportStatusEnum.WEAVING == status) {
                // Weaving: a SUCCESS or OTHER result clears the completion stamp, because a record
                // in weaving has no completer.
                if (CheckResultEnum.SUCCESS.index.equals(result) || CheckResultEnum.OTHER.index.equals(result)) {
                    reportObject.set("completer", null);
                    reportObject.set("completetime", null);
                    reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
                } else {
                    // This returns from the whole method, not only from this record, so no record
                    // in the batch reaches the save below.
                    return;
                }

            } else if (ReportStatusEnum.COMMIT == status) {
                // Flag is set before the result test, so a commit whose result is not SUCCESS
                // keeps its old status but still has its entry rows rebuilt.
                flag = true;
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("commitor", userId);
                    reportObject.set("committime", new Date());
                    if (reportObject.get("firstcommittime") == null) {
                        reportObject.set("firstcommittime", new Date());
                    }
                    // Counts every successful commit, for example committimes 2 becomes 3;
                    // firstcommittime is only written on the first commit.
                    reportObject.set("committimes", reportObject.getInt("committimes") + 1);
                    reportObject.set("cycletabstatus", status.status());
                }
            } else if (ReportStatusEnum.BACK == status) {
                // Send back: success stamps the sender and increments sendbacktimes, and also
                // clears the completion stamp; an OTHER result only reverts the record to weaving.
                if (CheckResultEnum.SUCCESS.index.equals(result)) {
                    reportObject.set("sendbacker", userId);
                    reportObject.set("sendbacktime", new Date());
                    reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
                    reportObject.set("cycletabstatus", ReportStatusEnum.BACK.status());
                    //退回后应当将表间关系表种的编制完成人和编制完成时间清空
                    reportObject.set("completer", null);
                    reportObject.set("completetime", null);
                } else if (CheckResultEnum.OTHER.index.equals(result)) {
                    reportObject.set("completer", null);
                    reportObject.set("completetime", null);
                    reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
                } else {
                    return;
                }

            } else {
                // Any status other than the four handled above, for example UNWEAVE, stops the
                // whole batch with an error before anything is saved.
                throw new KDBizException(String.format(ResManager.loadKDString("暂不支持将报表状态更新为“%s”。", "ReportRecordUtil_1",
                        "fi-bcm-formplugin", new Object[0]), status.status()));
            }
            // Key of entity id and cycle-table id; orgCtReportList must be keyed the same way,
            // with Long values, for the lookup to match.
            Pair<Long, Long> pair = Pair.onePair(reportObject.getLong("entity.id"), reportObject.getLong("cycletable.id"));
            if (flag) {
                // A record with no matching list keeps its existing entry rows, because
                // creatReportEntry is not called for it.
                if (!orgCtReportList.isEmpty() && orgCtReportList.containsKey(pair)) {
                    creatReportEntry(reportObject, orgCtReportList.get(pair));
                }
            } else {
                // Non-rebuilt records lose all entry rows, so only completed or committed cycle
                // tables keep links to their member reports.
                if (reportObject.getDynamicObjectCollection("report_entry") != null) {
                    reportObject.getDynamicObjectCollection("report_entry").clear();
                }
            }
        }
        // All records share one entity type, so the first one supplies it; with an empty load the
        // save is skipped.
        if (reports.length > 0) {
            BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
        }

    }

    /**
     * 批量保存新的报告记录
     *
     * @param orgCtDyoMap
     * @return
     */
    public static List<Long> batchSaveNewCtReportRecords(Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap) {
        // Each key pairs an entity id (p1) with a cycle-table id (p2), and each value supplies
        // model, scene, year, period and currency as plain id fields; one new weaving record is
        // built per entry.
        List<Long> reportIds = new ArrayList<>(16);
        List<DynamicObject> records = new ArrayList<>(orgCtDyoMap.size());
        Date now = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        orgCtDyoMap.entrySet().forEach(entry -> {
            Pair<Long, Long> pair = entry.getKey();
            DynamicObject dyo = entry.getValue();
            // Entries without a year or period are skipped, and they contribute no id to the
            // returned list; the null checks come first so that getLong is only applied to set
            // values.
            if (dyo.get("fyear") == null || dyo.get("period") == null || dyo.getLong("fyear") == 0L || dyo.getLong("period") == 0L) {
                return;
            }
            DynamicObject reportObject = BusinessDataServiceHelper.newDynamicObject("bcm_cycletablereport");
            // The id is generated here rather than by the save, so it can be added to the returned
            // list in the same pass.
            reportObject.set("id", GlobalIdUtil.genGlobalLongId());
            reportObject.set("modifier", userId);
            reportObject.set("modifytime", now);
            reportObject.set("cycletable", pair.p2);
            reportObject.set("model", dyo.getLong("model"));
            reportObject.set("creator", userId);
            reportObject.set("createtime", now);
            reportObject.set("scene", dyo.getLong("scene"));
            reportObject.set("fyear", dyo.getLong("fyear"));
            reportObject.set("period", dyo.getLong("period"));
            reportObject.set("currency", dyo.getLong("currency"));
            reportObject.set("entity", pair.p1);
            reportObject.set("completer", null);
            reportObject.set("completetime", null);
            // Records created by this overload always start in weaving with no completer, whatever
            // state the source object had.
            reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
            records.add(reportObject);
            reportIds.add(reportObject.getLong("id"));
        });
        // Returning early also keeps records.get(0) from failing on an empty list.
        if (records.isEmpty()) {
            return reportIds;
        }
        // TX.required joins an open transaction or starts one, so the whole batch is saved or
        // rolled back together.
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
        }
        return reportIds;
    }

    /**
     * 批量保存新的报告记录
     *
     * @param ctReportDyos
     * @param status
     * @param orgCtReportList
     * @return
     */
    public static List<Long> batchSaveNewCtReportRecords(List<DynamicObject> ctReportDyos, ReportStatusEnum status, Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        // Unlike the map overload, the source objects carry joined "x.id" fields, and the target
        // status is applied directly to each new record.
        List<Long> reportIds = new ArrayList<>(16);
        List<DynamicObject> records = new ArrayList<>(ctReportDyos.size());
        Date now = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        ctReportDyos.forEach(dyo -> {
            if (dyo.get("fyear.id") == null || dyo.get("period.id") == null || dyo.getLong("fyear.id") == 0L || dyo.getLong("period.id") == 0L) {
                return;
            }
            DynamicObject reportObject = BusinessDataServiceHelper.newDynamicObject("bcm_cycletablereport");
            reportObject.set("id", GlobalIdUtil.genGlobalLongId());
            reportObject.set("modifier", userId);
            reportObject.set("modifytime", now);
            reportObject.set("cycletable", dyo.getLong("cycletable"));
            reportObject.set("model", dyo.getLong("model.id"));
            reportObject.set("creator", userId);
            reportObject.set("createtime", now);
            reportObject.set("scene", dyo.getLong("scene.id"));
            reportObject.set("fyear", dyo.getLong("fyear.id"));
            reportObject.set("period", dyo.getLong("period.id"));
            reportObject.set("currency", dyo.getLong("currency.id"));
            // The entity is mapped to its base member in the entity member tree, so records attach
            // to the base organization; the same base id keys the orgCtReportList lookup.
            Long entityId = QueryMemberDetailsHelper.getBaseMemberId(((dyo.getLong("entity.id"))), "bcm_entitymembertree");
            reportObject.set("entity", entityId);
            if (ReportStatusEnum.COMPLETE == status) {
                reportObject.set("completer", userId);
                reportObject.set("completetime", new Date());

                // Entry rows are only built for records created as complete; a pair missing from
                // orgCtReportList leaves the record without entries.
                Pair<Object, Object> pair = Pair.onePair(entityId, dyo.get("cycletable.id"));
                if (orgCtReportList.containsKey(pair)) {
                    creatReportEntry(reportObject, orgCtReportList.get(pair));
                }
            } else if (ReportStatusEnum.WEAVING == status) {
                reportObject.set("completer", null);
                reportObject.set("completetime", null);

            } else if (ReportStatusEnum.COMMIT == status) {
                reportObject.set("commitor", userId);
                reportObject.set("committime", new Date());
                // A freshly created object has no firstcommittime yet, so on this path the
                // first-commit time always equals the commit time.
                if (reportObject.get("firstcommittime") == null) {
                    reportObject.set("firstcommittime", new Date());
                }
                if (reportObject.get("completer") == null || reportObject.get("completetime") == null) {
                    throw new KDBizException(ResManager.loadKDString("存在编制完成人或编制完成时间为空的记录。", "ReportServiceHelper_25",
                            "fi-bcm-business", new Object[0]));
                }
                reportObject.set("committimes", reportObject.getInt("committimes") + 1);

            } else if (ReportStatusEnum.BACK == status) {
                reportObject.set("sendbacker", userId);
                reportObject.set("sendbacktime", new Date());
                // A new record sent back has been sent back once, so the counter starts at 1
                // instead of being incremented.
                reportObject.set("sendbacktimes", 1);
            }
            // The status is stored for every branch, including a status that matches none of the
            // branches above.
            reportObject.set("cycletabstatus", status.status());
            records.add(reportObject);
            reportIds.add(reportObject.getLong("id"));
        });
        if (records.isEmpty()) {
            return reportIds;
        }
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
        }
        return reportIds;
    }

    /**
     * An empty list leaves the existing entries untouched; otherwise all current rows are replaced
     * by one row per report, holding the report id and its template id.
     */
    public static void creatReportEntry(DynamicObject reportObject, List<DynamicObject> dynamicObjectList) {
        if (dynamicObjectList.isEmpty()) {
            return;
        }
        DynamicObjectCollection reportEntry = reportObject.getDynamicObjectCollection("report_entry");
        reportEntry.clear();
        dynamicObjectList.forEach(dynamicObject -> {
            DynamicObject dyo = reportEntry.addNew();
            dyo.set("report", dynamicObject.getLong("id"));
            dyo.set("template", dynamicObject.getLong("template.id"));
        });
    }

    /**
     * 批量保存新的报告记录
     *
     * @param templateIds
     * @return
     */
    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Object entityId,
                                                       Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl, Object userId) {

        // Treats null, a Long of 0 and a value whose text is empty as missing; any other type, for
        // example an Integer 0, counts as present.
        Predicate<Object> testNull = t -> {
            if (t == null) {
                return Boolean.TRUE;
            }
            if (t instanceof Long) {
                return 0L == (Long) t ? Boolean.TRUE : Boolean.FALSE;
            }
            if (StringUtils.isEmpty(t.toString())) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        };
        // A missing dimension only produces a 20-frame thread stack dump in the log; processing
        // carries on.
        if (testNull.test(entityId) || testNull.test(sceneId) || testNull.test(yearId) || testNull.test(periodId)) {
            log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(20));
        }

        List<Long> reportIds = new ArrayList<>();

        // Passed to the batch save below; the records already carry their own modify time set
        // here.
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");

        // One-element array so the lock callback can set it; it shows afterwards whether the
        // callback ran at all.
        boolean[] lockExecuted = {false};
        try {
            // With a year or period id of null or 0, no record is created and an empty list is
            // returned. A value that is not a Long makes the cast throw, and the catch below lets
            // the method go on to the lock.
            if (yearId == null || periodId == null || (Long) yearId == 0L || (Long) periodId == 0L) {
                return reportIds;
            }
        } catch (Exception e) {
        }
        // The callback runs only while the distributed lock for this model, scene, year, period,
        // currency and entity is held, so two callers cannot both insert records for the same
        // template.
        BcmDLockUtil.lockReportEntity(modelId, sceneId, yearId, periodId, currencyId, entityId, lock -> {
            lockExecuted[0] = true;

            // Existing records for the exact dimension set, restricted by ReportType.getFilter,
            // are loaded so that they are reused instead of duplicated.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,template", new QFilter[]{
                    QFilter.of("model = ? and scene = ? and fyear = ? and period = ? and currency = ? and entity = ?", modelId, sceneId, yearId, periodId, currencyId, entityId),
                    ReportType.getFilter()});
            // If two existing records share a template, the later one in the query result wins.
            Map<Long, Long> existingTmpToRecordId = new HashMap<>(doc.size());
            for (DynamicObject obj : doc) {
                existingTmpToRecordId.put(obj.getLong("template"), obj.getLong("id"));
            }
            Map<Long, DynamicObject> preRecords = new HashMap<>(templateIds.size());
            Date now = TimeServiceHelper.now();
            // The returned ids follow the order of templateIds and mix reused record ids with new
            // ones.
            for (Long tmpId : templateIds) {
                if (existingTmpToRecordId.containsKey(tmpId)) {
                    reportIds.add(existingTmpToRecordId.get(tmpId));
                    continue;
                }
                DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
                record.set("id", GlobalIdUtil.genGlobalLongId());
                record.set("modifier", userId);
                record.set("modifytime", now);
                record.set("template", tmpId);
                record.set("model", modelId);
                record.set("creator", userId);
                record.set("createtime", now);
                record.set("scene", sceneId);
                record.set("fyear", yearId);
                record.set("period", periodId);
                record.set("currency", currencyId);
                record.set("entity", entityId);
                record.set("reporttype", ReportType.NORMAL.index);
                // Only complete and weaving set the completion stamp explicitly; for commit or
                // back just reportstatus is written.
                if (ReportStatusEnum.COMPLETE == status) {
                    record.set("completer", userId);
                    record.set("completetime", new Date());
                } else if (ReportStatusEnum.WEAVING == status) {
                    record.set("completer", null);
                    record.set("completetime", null);
                }
                record.set("reportstatus", status.status());
                // The template's default spread layout and data are the starting content; a
                // personalized template below may replace or merge into them.
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpId);
                String spreadJson = templateModel.getRptSpreadJson();
                String spreadSerial = templateModel.getRptData();

                // Finds which organization and template hold the personalized version for this
                // entity; p1 is that organization, p2 that template.
                Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(templateModel.getModelId(), LongUtil.toLong(entityId), tmpId);

                long mytempalteOrgId = individuationOrgAndTemplate.p1;
                long mytmpId = individuationOrgAndTemplate.p2;
                DynamicObject orgTmp = MyTemplateUtil.getMyTemplate(templateModel.getModelId(), mytempalteOrgId, mytmpId);
                SpreadManager sm = null;
                // Without a personalized template the default layout and data are stored
                // unchanged.
                if (orgTmp != null) {
                    // When the model parameter isSupportNewMytemplate is off, the personalized
                    // template's own layout and data replace the defaults, and an empty one aborts
                    // the whole call with an error.
                    if (!ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isSupportNewMytemplate")) {
                        spreadJson = orgTmp.getString("spreadjson");
                        spreadSerial = orgTmp.getString("data");
                        if (StringUtils.isEmpty(spreadJson) || StringUtils.isEmpty(spreadSerial)) {
                            throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "ReportRecordUtil_2", "fi-bcm-formplugin", new Object[0]));
                        }
                        sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                    } else {
                        // When the parameter is on, the default data is parsed, the personalized
                        // formulas and locks are loaded onto it, and they are merged into the
                        // layout of the first sheet.
                        sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                        List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, LongUtil.toLong(modelId), mytmpId, mytempalteOrgId, true);
                        spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
                    }
                    // Both branches then drop the acc formulas from the layout and re-serialize
                    // the spread, so the stored data matches the edited spread.
                    spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
                    spreadSerial = JsonSerializerUtil.toJson(sm);
                }

                record.set("spreadjson", spreadJson);
                record.set("data", spreadSerial);

                // A non-financial template gets a companion record whose new id is stored in
                // nofin; that record is saved by its own call, before the batch save of the report
                // records.
                if (TemplateServiceHelper.isNotFinTemplate(tmpId)) {
                    long id = GlobalIdUtil.genGlobalLongId();
                    record.set("nofin", id);
                    ReportServiceHelper.saveNewNofinancialRecords(id, modelId, currencyId, entityId, yearId, periodId, tmpId);
                }
                reportIds.add(record.getLong("id"));
                preRecords.put(tmpId, record);
            }
            // All new records are saved in one call inside a transaction, with the option that
            // leaves the modify date alone.
            if (!preRecords.isEmpty()) {
                try (TXHandle tx = TX.required()) {
                    SaveServiceHelper.save(preRecords.values().iterator().next().getDataEntityType(), preRecords.values().toArray(), op);
                }
            }

        });
        // The lock callback did not run, which means another user holds the same dimension set;
        // the caller gets an error instead of an empty list.
        if (!lockExecuted[0]) {
            throw new KDBizException(ResManager.loadKDString("有用户在同时操作编制记录，请稍后重试。", "ReportRecordUtil_3", "fi-bcm-formplugin", new Object[0]));
        }
        return reportIds;
    }

    /**
     * Same as the full overload, with the current request user as creator, modifier and completer.
     */
    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Object entityId,
                                                       Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {
        return batchSaveNewReportRecords(templateIds, modelId, currencyId, entityId, sceneId, yearId, periodId, status, isCsl, RequestContext.get().getUserId());
    }

    /**
     * For each template it runs the EIRpt process rules, and only when they report success it runs
     * ERAdj. The id arguments must be Longs because of the casts; any exception is logged and ends
     * the loop, so the remaining templates are skipped.
     */
    public static void execTmpRule(List<Long> templateIds, Object modelId, Object currencyId, Object entityId,
                                   Object sceneId, Object yearId, Object periodId) {
        try {
            for (Long tmpId : templateIds) {
                /* 实际执行保存前规则eiprt */
                BizRuleExecParam eiprtParam = getBizRuleExecParam(modelId, (Long) currencyId, (Long) entityId, (Long) sceneId,
                        (Long) yearId, (Long) periodId, "EIRpt");
                log.debug("Report_merge, EIRpt exec start");
                boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, tmpId, BizRuleExecMethodEnum.TEMP_SAVE, eiprtParam);
                log.debug("Report_merge, EIRpt exec end");

                /* 执行EiRpt成功，替换引用报表值 */
                if (bizRuleExcResult) {
                    /* 实际执行替换引用报表取值方法ERAdj */
                    BizRuleExecParam eradjParam = getBizRuleExecParam(modelId, (Long) currencyId, (Long) entityId, (Long) sceneId,
                            (Long) yearId, (Long) periodId, "ERAdj");
                    log.debug("Report_merge, ERAdj exec start");
                    BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, tmpId, BizRuleExecMethodEnum.TEMP_SAVE, eradjParam);
                    log.debug("Report_merge, ERAdj exec end");
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Resolves each dimension id, and the process member number bpNum, to member nodes of the
     * model and registers each as an id and number pair in the common parameters of the rule run.
     * modelId must be a Long because of the entity lookup cast.
     */
    private static BizRuleExecParam getBizRuleExecParam(Object modelId, Long currencyId, Long entityId,
                                                        Long sceneId, Long yearId, Long periodId, String bpNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        BizRuleExecParam execParam = new BizRuleExecParam(modelNum);

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById((Long) modelId, entityId);
        IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(modelNum, currencyId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        IDNumberTreeNode bpNode = MemberReader.findProcessMemberByNum(modelNum, bpNum);

        execParam.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgNode.getId(), orgNode.getNumber());
        execParam.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, yearNode.getId(), yearNode.getNumber());
        execParam.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, periodNode.getId(), periodNode.getNumber());
        execParam.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, sceneNode.getId(), sceneNode.getNumber());
        execParam.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curNode.getId(), curNode.getNumber());
        execParam.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, bpNode.getId(), bpNode.getNumber());
        return execParam;
    }

    /**
     * 执行操作
     *
     * @param param                执行参数，必填，通过{@link ReportRecordUtil#getReportParamForEPM}方法获取
     * @param fillback_consumer    执行进程回调，非必填
     * @return 包含执行结果及提示消息
     */
    public static Map<String,Object> executeReportStatusToEPM(Map<String, Object> param, Consumer<Pair<Integer, String>> fillback_consumer) {
        // Progress is reported at 1, 2, 10, 70, 90 and 100 percent; dealProgress does nothing when
        // no consumer is given.
        dealProgress(fillback_consumer, 1, ResManager.loadKDString("正在进行数据准备。", "ReportRecordUtil_12", "fi-bcm-formplugin", new Object[0]));
        // The target status key; without a STATUS entry this line fails with a
        // NullPointerException.
        String srcItemKey = param.get(STATUS).toString();
        long modelId = (Long) param.get(MODEL_ID);
        long entityId = (Long) param.get(ENTITY_ID);
        long scenarioId = (Long) param.get(SCENARIO_ID);
        long yearId = (Long) param.get(YEAR_ID);
        long periodId = (Long) param.get(PERIOD_ID);
        long currencyId = (Long) param.get(CURRENCY_ID);
        long schemeId = (Long) param.get(SCHEME_ID);
        // Only the keys (template ids written as strings) and the size of this map are read below.
        Map<String, Long> templateReports = (Map<String, Long>) param.get(TEMPLATEREPORTS);

        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree");
        DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree");
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree");
        DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(currencyId, "bcm_currencymembertree");

        // The EC and DC currency members stand for the organization's own currency; the
        // organization's default DC currency found next replaces them.
        boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyDy.getString("number"))
                || CurrencyEnum.DC.number.equals(currencyDy.getString("number"));
        DynamicObject trueCurrency = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, "DC");
        IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNumber, DimTypesEnum.ENTITY.getNumber(), entityId);
        // A copied entity points to its source through copyfrom; records and checks use the source
        // organization, for example copyfrom 0 keeps orgId = entityId.
        long entity = treeNode.getCopyfromId();
        long orgId = entity == 0 ? entityId : entity;


        Map<String, Object> result = new HashMap<>(3);
        List<String> messages = new ArrayList<>(templateReports.size());
        List<Long> successId = new ArrayList<>(templateReports.size());
        List<Long> failId = new ArrayList<>(templateReports.size());

        ReportStatusEnum reportStatus = null;
        Map<String, Pair<Integer, Integer>> statusMap = new HashMap<>();
        List<Long> reportList = new ArrayList<>(templateReports.size());
        List<Long> templateList = new ArrayList<>(templateReports.size());
        List<Long> notSaveTemplateList = new ArrayList<>(templateReports.size());
        List<Long> templateIdList = templateReports.keySet().stream().map(LongUtil::toLong).collect(Collectors.toList());
        // Either the currency is swapped for the real one, or a currency that already equals the
        // real one is flagged too, so the check-status lookup treats both cases alike.
        if (isEcCurrency) {
            currencyId = trueCurrency.getLong("id");
            currencyDy = trueCurrency;
        } else if (currencyId == trueCurrency.getLong("id")) {
            isEcCurrency = true;
        }
        //替换过的币别的报表记录存在实际币别之下或者原本是实际币别的记录
        Map<Long, Long> existReport = QueryReportRecordByDim(modelId, scenarioId, yearId, periodId, currencyId, orgId, templateIdList);
        Set<String> successReports = new HashSet<>(16);
        Set<String> failReports = new HashSet<>(16);
        Set<String> checkCHKFailReports = new HashSet<>(16);
        //区分已存在报表记录的模板和未生成报表记录的模板
        for (Map.Entry<String, Long> temp : templateReports.entrySet()) {
            if (!existReport.containsKey(LongUtil.toLong(temp.getKey()))) {
                notSaveTemplateList.add(LongUtil.toLong(temp.getKey()));
                continue;
            }
            reportList.add(existReport.get(LongUtil.toLong(temp.getKey())));
            templateList.add(LongUtil.toLong(temp.getKey()));
        }

        // Loads all requested templates of the model and also caches them in ThreadCache by id.
        DynamicObjectCollection temps = getTemplateDyos(modelId, templateIdList);

        ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(srcItemKey);
        // Check results are kept per first-version template, so every template id is mapped to the
        // first version of its group before status lookups.
        Map<Long, Long> firstTemplateIds = getFirstTemplateIds(temps);

        dealProgress(fillback_consumer, 2, ResManager.loadKDString("正在进行数据校验。", "ReportRecordUtil_13", "fi-bcm-formplugin", new Object[0]));

        // If the data period is closed or not open, every requested template fails with one shared
        // message and no status is changed.
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, treeNode.getNumber(), scenarioId, yearId, periodId, "datastatus")) {
            messages.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportRecordUtil_4", "fi-bcm-formplugin", new Object[0]));
            failId.addAll(notSaveTemplateList);
            failId.addAll(templateList);
            failReports.addAll(temps.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
        } else {
            QFilter filter = new QFilter("id", "in", reportList);
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_reportentity", getSelector(), new QFilter[]{filter});
            // Callers may set skipChk to bypass running the checks; the stored check status is
            // still read for complete below.
            boolean skipCHK = (boolean) param.getOrDefault(SKIPCHK, false);//是否跳过勾稽检查
            // Only complete runs checks, builds statusMap and caches the executing records; for
            // the other statuses statusMap stays empty, and it is only read for complete.
            if (statusEnum == ReportStatusEnum.COMPLETE) {
                if (!skipCHK) {
                    ICalContext ctx = new CalContext(modelNumber, treeNode.getNumber(), yearDy.getString("number"),
                            periodDy.getString("number"), scenarioDy.getString("number"), currencyDy.getString("number"));
                    ctx.setProperty("originalOrgId", entityId);
                    ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
                    //批量校验
                    DynamicObjectCollection checkTemplates = new DynamicObjectCollection();
                    checkTemplates.addAll(templates);
                    Map<Long, DynamicObject> idDyoMap = new HashMap<>(16);
                    if (CollectionUtils.isNotEmpty(notSaveTemplateList) && CollectionUtils.isNotEmpty(temps)) {
                        idDyoMap.putAll(temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1)));
                    }
                    if (CollectionUtils.isNotEmpty(notSaveTemplateList)) {
                        for (Long templateId : notSaveTemplateList) {
                            // The placeholder reuses the query's row type and is marked unweave;
                            // its template.id is the first-version id so that check results line
                            // up with the status lookup.
                            DynamicObject notSaveTemplate = new DynamicObject(templates.getDynamicObjectType());
                            DynamicObject template = idDyoMap.get(templateId);
                            notSaveTemplate.set("template.id", firstTemplateIds.getOrDefault(template.getLong("id"), template.getLong("id")));
                            notSaveTemplate.set("template.number", template.getString("number"));
                            notSaveTemplate.set("entity.id", orgId);
                            notSaveTemplate.set("entity", orgId);
                            notSaveTemplate.set("template", template);
                            notSaveTemplate.set("reportstatus", ReportStatusEnum.UNWEAVE);
                            checkTemplates.add(notSaveTemplate);
                        }
                    }

                    dealProgress(fillback_consumer, 10, ResManager.loadKDString("正在进行勾稽检查。", "ReportRecordUtil_14", "fi-bcm-formplugin", new Object[0]));
                    // With one row the check runs for that template number; otherwise a batch
                    // check runs with all requested template numbers joined by commas and with the
                    // combined row list.
                    if (checkTemplates.size() == 1) {
                        String tempNumber = checkTemplates.get(0).getString("template.number");
                        ctx.setProperty("temp", tempNumber);
                        ChkCheckServiceHelper.check(ctx);
                    } else {
                        String templateNumbers = temps.stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
                        ctx.setProperty("batchChkTmp", templateNumbers);
                        ctx.setProperty("selecttemplatelist", checkTemplates);
                        ctx.setProperty("clickCheck", false);
                        ChkCheckServiceHelper.check(ctx, true);
                    }
                }


                Set<Long> orgIds = new HashSet<>(10);
                orgIds.add(orgId);
                Map<Long, Long> orgCurr = new HashMap<>();
                orgCurr.put(orgId, currencyId);
                // Reads the stored check status of every template for this organization, currency
                // and scheme.
                statusMap = ChkCheckStatusHelper.getChkStatusMap(modelId, orgIds, yearId, scenarioId, periodId, orgCurr, schemeId);

                // The executing records are keyed both as org+template and as template+org and
                // merged into one ThreadCache map, with an org-to-org map for orgId next to it;
                // Collectors.toMap throws IllegalStateException if two records share org and
                // template.
                DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(new HashSet<>(templateIdList), modelId,
                        scenarioId, yearId, periodId, Collections.singleton(orgId));
                Map<String, DynamicObject> excuting2Dys = excutingRds.stream()
                        .collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));
                Map<String, DynamicObject> tmp2org = excutingRds.stream()
                        .collect(Collectors.toMap(k -> k.getString("template.id") + k.getString("org"), v -> v));
                excuting2Dys.putAll(tmp2org);
                ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
                ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", MapInitHelper.ofMap(orgId,orgId));
            }
            dealProgress(fillback_consumer, 70, ResManager.loadKDString("正在进行报表状态校验。", "ReportRecordUtil_15", "fi-bcm-formplugin", new Object[0]));
            // Only templates that already have records pass through this switch; the others are
            // handled inside the transaction below.
            for (DynamicObject template : templates) {
                String status = template.getString("reportstatus");
                String message = null;
                Map<String, Object> temp = ReportServiceHelper.getMap(template);
                Long reportId = template.getLong("id");
                switch (statusEnum) {
                    case COMPLETE:// 检查勾稽状态
                        long templateId = template.getLong("template.id");
                        // Complete needs a PASS check status (p1) for the first-version template;
                        // only then does the remaining completion check run.
                        Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
                                String.valueOf(orgId), firstTemplateIds.getOrDefault(templateId, templateId), String.valueOf(currencyId), statusMap, isEcCurrency);
                        if (checkresult.p1 != ChkStatusEnum.PASS.getStatus()) {
                            message = String.format(ResManager.loadKDString("“%s”校验检查不通过，不能执行编制完成操作。",
                                    "ReportRecordUtil_5", "fi-bcm-formplugin", new Object[0]), template.getString("template.name"));
                            checkCHKFailReports.add(template.getString("template.number"));
                        } else {
                            message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, true, null);
                        }
                        reportStatus = ReportStatusEnum.COMPLETE;
                        break;
                    // Cancel and weaving share the cancel check and both target weaving.
                    case UNWEAVE: //取消编制
                    case WEAVING:
                        message = ReportServiceHelper.verifyCancelStatus(
                                temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                        reportStatus = ReportStatusEnum.WEAVING;
                        break;
                    case COMMIT:
                        message = ReportServiceHelper.verifySubmitStatus(
                                temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
                        reportStatus = ReportStatusEnum.COMMIT;
                        break;
                    case BACK:
                        message = ReportServiceHelper.verifyBackStatus(
                                temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, true, null);
                        reportStatus = ReportStatusEnum.BACK;
                        break;
                    default:
                        break;
                }
                //message为空，说明状态校验通过
                if (StringUtil.isEmptyString(message)) {
                    successId.add(reportId);
                    successReports.add(template.getString("template.number"));
                } else {
                    // A message containing mergeDispatch means work was handed to an asynchronous
                    // task; the record is counted neither as success nor as failure.
                    if (message != null && message.contains("mergeDispatch")) {
                        //当异步发任务后，那么我们不应该加入到最后的返回消息列表当中，因为没有执行完成。
                        //但是对于异步还失败的情况，不影响，还是认为失败
                        continue;
                    }
                    messages.add(message);
                    failId.add(reportId);
                    failReports.add(template.getString("template.number"));

                }
            }
            dealProgress(fillback_consumer, 90, ResManager.loadKDString("正在进行保存报表相关数据。", "ReportRecordUtil_16", "fi-bcm-formplugin", new Object[0]));

            // 批量修改状态
            try (TXHandle tx = TX.required()) {
                try {
                    // Rebuilt here because the first map is only made when checks run; a template
                    // id missing from it is skipped.
                    Map<Long, DynamicObject> idDyoMap = new HashMap<>(16);
                    if (CollectionUtils.isNotEmpty(notSaveTemplateList) && CollectionUtils.isNotEmpty(temps)) {
                        idDyoMap.putAll(temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1)));
                    }
                    List<Long> successNotSaveTemplIds = new ArrayList<>();
                    for (Long templateId : notSaveTemplateList) {
                        DynamicObject template = idDyoMap.get(templateId);
                        if (template == null) {
                            continue;
                        }
                        String message = null;
                        // A template without a record is checked as if its status were unweave.
                        String status = ReportStatusEnum.UNWEAVE.status();
                        Map<String, Object> temp = new HashMap<>(1);
                        temp.put("template.name", template.getString("name"));
                        switch (statusEnum) {
                            case COMPLETE:
                                //校验账簿是否结账
                                temp.putIfAbsent("template.id", templateId);
                                temp.putIfAbsent("template.name", templateId);
                                temp.putIfAbsent("entity.number", treeNode.getNumber());
                                temp.putIfAbsent("entity.id", orgId);
                                // Before completing, the organization's ledger must be closed for
                                // the period; otherwise the template fails with the ledger
                                // message.
                                if (!ReportServiceHelper.verifyStatusAboutLedger(temp, status, modelId, scenarioDy, yearDy, periodDy)) {
                                    message = String.format(ResManager.loadKDString("%s：当前组织账簿未结账，不可编制完成。", "ReportListPlugin_158", "fi-bcm-formplugin", new Object[0]), template.get("name"));
                                }
                                break;
                            default:
                                break;
                        }
                        //校验报表是否处于执行中状态
                        if (StringUtil.isEmptyString(message) && ReportServiceHelper.checkIsExcute(LongUtil.toLong(template.get("id")), modelId, orgId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"))) {
                            message = String.format(ResManager.loadKDString("%s报表在公式取数菜单中处于执行中状态，不可执行当前操作。可尝试重置执行状态后重试。", "AbstractMultiReportPlugin_835", "fi-bcm-formplugin", new Object[0]), template.get("name"));
                        }
                        if (!StringUtil.isEmptyString(message)) {
                            //当异步发任务后，那么我们不应该加入到最后的返回消息列表当中，因为没有执行完成。
                            //但是对于异步还失败的情况，不影响，还是认为失败
                            if (message != null && message.contains("mergeDispatch")) {
                                continue;
                            }
                            messages.add(message);
                            failId.add(templateId);
                            failReports.add(template.getString("number"));
                            continue;
                        }
                        //校验勾稽状态
                        if (statusEnum == ReportStatusEnum.COMPLETE) {
                            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
                                    String.valueOf(orgId), firstTemplateIds.getOrDefault(templateId, templateId), String.valueOf(currencyId), statusMap, isEcCurrency);
                            if (checkresult.p1 != ChkStatusEnum.PASS.getStatus()) {
                                messages.add(String.format(ResManager.loadKDString("“%s”校验检查不通过，不能执行编制完成操作。",
                                        "ReportRecordUtil_5", "fi-bcm-formplugin", new Object[0]), template.getString("name")));
                                failId.add(templateId);
                                failReports.add(template.getString("number"));
                                checkCHKFailReports.add(template.getString("number"));
                                continue;
                            }
                            reportStatus = ReportStatusEnum.COMPLETE;
                            // A success that created a report also adds an information message, so
                            // messages is not only a list of failures.
                            messages.add(String.format(ResManager.loadKDString("“%s”:报表未编制，已自动生成报表并执行对应操作。", "ReportRecordUtil_6", "fi-bcm-formplugin", new Object[0]), template.get("name")));
                            successReports.add(template.getString("number"));
                            successNotSaveTemplIds.add(templateId);
                        }
                    }
                    //编制完成批量生成报告操作
                    List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(successNotSaveTemplIds, modelId, currencyId, orgId, scenarioDy.get("id"), yearId, periodId, ReportStatusEnum.WEAVING, false);
                    successId.addAll(savereports);

                    // reportStatus is the target chosen in the switch above; every id collected
                    // here moves to it in a single update.
                    if (!successId.isEmpty()) {
                        ReportServiceHelper.updateReportStatus(reportStatus, successId.toArray());
                        // Stub objects carrying only ids are enough for the task-status
                        // synchronization.
                        DynamicObject[] successRec = new DynamicObject[successId.size()];
                        for (int i = 0; i < successId.size(); i++) {
                            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                            report.set("id", successId.get(i));
                            successRec[i] = report;
                        }
                        MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                    }
                } catch (Throwable e1) {
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 10));
                }
            }
        }

        // Builds one log line per requested template, marked success or failure by template
        // number.
        collectOpLogs(statusEnum, temps, yearDy.getString("number"), periodDy.getString("number"),
                treeNode.getName(), successReports, result);

        result.put(SUCCESS, successId);
        result.put(FAIL, failId);
        result.put(MESSAGE, messages);
        // The total is the number of requested templates, for example 5 requested, 3 succeed and 1
        // fails, with one mergeDispatch message counted in neither.
        result.put(TOTALMESSAGE, String.format(ResManager.loadKDString("共%1$s条数据，其中成功%2$s条，失败%3$s条。",
                "ReportRecordUtil_9", "fi-bcm-formplugin", new Object[0]), templateReports.size(), successId.size(), failId.size()));
        result.put(SUCCESSREPORTS, successReports);
        result.put(FAILREPORTS, failReports);
        result.put(CHECKCHKFAILREPORTS, checkCHKFailReports);
        dealProgress(fillback_consumer, 100, ResManager.loadKDString("任务完成。", "ReportRecordUtil_17", "fi-bcm-formplugin", new Object[0]));
        return result;
    }


    /**
     * Sends the percent and message as a pair to the optional consumer.
     */
    public static void dealProgress(Consumer<Pair<Integer, String>> fillback_consumer, Integer percent, String message) {
        if (fillback_consumer == null) {
            return;
        }
        fillback_consumer.accept(Pair.onePair(percent, message));
    }


    /**
     * The tuple holds the operation name (p1), the success text (p2) and the failure text (p3); if
     * any is empty, nothing is added to the result and batchWriteLogs then has no name or lines.
     */
    public static void collectOpLogs(ReportStatusEnum statusEnum, DynamicObjectCollection temps, String yearNum, String periodNum,
                                     String org, Set<String> successReports, Map<String, Object> result) {
        Tuple<String, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
        if (StringUtils.isEmpty(tuple.p1) || StringUtils.isEmpty(tuple.p2) || StringUtils.isEmpty(tuple.p3)) {
            return;
        }
        List<String> opDescriptions = new ArrayList<>(16);
        for (DynamicObject temp : temps) {
            String number = temp.getString("number");
            String name = temp.getString("name");
            opDescriptions.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s，%6$s。",
                    "ReportRecordUtil_8", "fi-bcm-formplugin", new Object[0]),
                    yearNum, periodNum, org, number, name, successReports.contains(number) ? tuple.p2 : tuple.p3));
        }
        result.put(OPNAME, tuple.p1);
        result.put(OPDESCRIPTIONS, opDescriptions);
    }

    /**
     * Writes the lines prepared by collectOpLogs for the report list page; any exception is
     * swallowed, so logging never fails the caller.
     */
    public static void batchWriteLogs(long modelId, Map<String, Object> result, boolean isEPM) {
        try {
            OperationLogUtil.batchWriteOperationLog((String) result.get(OPNAME), (List<String>) result.get(OPDESCRIPTIONS),
                    modelId, "bcm_report_list", isEPM);
        } catch (Exception e) {
        }
    }


    /**
     * 获取报表模版数据
     *
     * @param modelId
     * @param ids
     */
    public static DynamicObjectCollection getTemplateDyos(long modelId, List<Long> ids) {
        // Both model and id filters apply, so ids from another model are not returned.
        QFilter filter2 = new QFilter("model", "=", modelId);
        filter2.and(new QFilter("id", "in", ids));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                "id,name,number,ischeckstatus,uncheckentity,group",
                new QFilter[]{filter2});
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, DynamicObject> id2Tmps = query.stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            // The templates are also cached by id in ThreadCache; an empty result leaves the cache
            // entry as it was.
            ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
        }
        return query;
    }

    /**
     * 根据KEY查询报表记录
     *
     * @param modelId     模型id
     * @param scenarioId  场景
     * @param yearId      年
     * @param periodId    月
     * @param currencyId  币别
     * @param entityId    组织
     * @param tempIds     模板id
     */
    private static Map<Long, Long> QueryReportRecordByDim(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                          Long currencyId, Long entityId, List<Long> tempIds) {
        // Uses the plain _id columns, so no joined member fields are loaded.
        QFBuilder qfByDim = new QFBuilder();
        qfByDim.add("model_id", "=", modelId);
        qfByDim.add("scene_id", "=", scenarioId);
        qfByDim.add("fyear_id", "=", yearId);
        qfByDim.add("period_id", "=", periodId);
        qfByDim.add("currency_id", "=", currencyId);
        qfByDim.add("entity_id", "=", entityId);
        qfByDim.add("template_id", "in", tempIds);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_reportentity", "id,template_id", qfByDim.toArray());
        // If two records share a template, the merge function keeps the first one.
        return result.stream().collect(Collectors.toMap(x -> x.getLong("template_id"), x -> x.getLong("id"),(v1,v2)-> v1));
    }


    /**
     * Field list for report records used by the status checks; the joined template and entity
     * fields feed ReportServiceHelper.getMap and the messages.
     */
    public static String getSelector() {
        return "id,template.id,template.number,template.name,model.number,model.id,reportstatus,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,entity,template";
    }

    /**
     * Each dimension id is read from filterMap under its member-tree entity name; a missing key
     * makes the unboxing fail. Returns the existing record for the template or a newly created
     * weaving one, or null when none was created, for example when the year or period id is 0.
     */
    public static DynamicObject getReportRecordDyo(long templateId, Object modelId, Map<String, Long> filterMap, boolean isCsl) {

        long currencyId = filterMap.get("bcm_currencymembertree");
        long entityId = filterMap.get("bcm_entitymembertree");
        long sceneId = filterMap.get("bcm_scenemembertree");
        long yearId = filterMap.get("bcm_fymembertree");
        long periodId = filterMap.get("bcm_periodmembertree");

        List<Long> ids = ReportRecordUtil.batchSaveNewReportRecords(Collections.singletonList(templateId), modelId, currencyId, entityId, sceneId, yearId, periodId, ReportStatusEnum.WEAVING, isCsl, RequestContext.get().getUserId());

        if (!ids.isEmpty()) {
            return BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_reportentity");
        }
        return null;
    }

    /**
     * 获取首版本模板id
     */
    public static Map<Long, Long> getFirstTemplateIds(List<DynamicObject> templates) {
        // Each template must carry a group. Every group must have exactly one template with
        // versionnumber 1, since toMap rejects both a null value and duplicate keys.
        Map<Long, Long> id2Groups = templates.stream()
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getLong("group")));
        Map<Long, Long> groupId2FirVerTmpId = QueryServiceHelper.query("bcm_templateentity",
                        "id,number,group",
                        new QFilter[]{new QFilter("group", "in", id2Groups.values()),
                                new QFilter("versionnumber", "=", BigDecimal.ONE)})
                .stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));
        // Maps each template id to the id of the first version in its group, for example a
        // version-3 template to its version-1 sibling, and a version-1 template to itself.
        return templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> groupId2FirVerTmpId.get(id2Groups.get(t.getLong("id")))));
    }
}
