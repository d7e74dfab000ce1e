/*
 * Takes report entities given by id, builds a serialized data snapshot for each one and stores it
 * as a report version row, tracking progress and per-report log rows along the way.
 * doRptVerSnapshot drives the whole flow: it queries the reports, loads version member settings
 * per template, decides from the first report's currency whether the batch is DC or PC, and writes
 * one pending log row per report. It then renders and auto-floats each report's spread into a
 * snapshot, deletes existing versions that share a report's key and saves the new ones. Finally it
 * deletes the log rows of reports that succeeded and marks the failed ones with a remark. Callers
 * must set pks and taskConsumer before the call, and progress is reported to taskConsumer as a
 * percentage.
 */
package kd.fi.bcm.formplugin.report.reportversion.helper;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.report.reportversion.RptVersionMembSetModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class RptVerSnapshotService implements Serializable {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RptVerSnapshotService.class);

    private static final long serialVersionUID = 4471874058630018993L;

    /**
     * Ids of bcm_reportentity rows to snapshot, set through setPks; when null or empty,
     * doRptVerSnapshot returns at once and reports no progress.
     */
    List<Object> pks;
    /**
     * Progress callback taking a percentage from 0 to 100; it is called without a null check, so
     * it must be set before doRptVerSnapshot runs with non-empty pks.
     */
    private Consumer<Integer> taskConsumer;
    /**
     * sum starts null and is set to the queried report count inside doRptVerSnapshot; completeSize
     * counts reports handled, whether they succeed or fail, and doRptVerSnapshot does not reset
     * it, so a reused instance continues from its old count.
     */
    private AtomicInteger sum, completeSize = new AtomicInteger(0);

    /**
     * Business-type keys passed to the version setting lookup and the report version query; they
     * also form the leading part of every version number built here.
     */
    public static final String DCBP = "ERpt", PCBP = "Rpt";

    /**
     * Taken from the first queried report and used for every model-level lookup in the run.
     */
    long modelId = 0L;
    private String dcVerNum;
    private String pcVerNum;

    /**
     * Version member settings keyed by template id, refilled on each run; the entry stored under
     * key 0 is used for templates that have no entry of their own.
     */
    private Map<Long, RptVersionMembSetModel> membSet_DC = new HashMap<>(16);
    private Map<Long, RptVersionMembSetModel> membSet_PC = new HashMap<>(16);

    /**
     * Fields read from bcm_reportentity; both the id and number of each dimension are fetched
     * because ids feed the log rows and the version query, while numbers feed the member map and
     * query parameters.
     */
    public static final String selectFields = "id," +
            "template,template.id,template.number," +
            "model,model.id," +
            "reportstatus, reporttype," +
            "data,spreadjson," +
            "commitor,committime," +
            "fyear,fyear.id,fyear.number," +
            "period,period.id,period.number," +
            "scene,scene.id,scene.number," +
            "currency,currency.id,currency.number," +
            "entity,entity.id,entity.number";

    public void doRptVerSnapshot () {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        Set<Long> allLogIds = new HashSet<>(16);
        Set<Long> tmpIds = new HashSet<>(16);

        // find all template
        Set<String> tmpNumbers = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> sceneIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> currencyIds = new HashSet<>(16);

        // try 整体 catch
        try {
            // 1、query bcm_reportentity
            QFilter filter = new QFilter("id", QCP.in, pks);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", RptVerSnapshotService.selectFields, new QFilter[]{filter});
            // 2、sum and log for report
            Map<Long, DynamicObject> mapReports = new HashMap<>(reports.size());

            // Each report gets a freshly generated global id that serves as both its log row id
            // and its key in mapReports, so each report stays paired with exactly one log row.
            for (DynamicObject report : reports) {
                tmpIds.add(report.getLong("template.id"));
                tmpNumbers.add(report.getString("template.number"));
                orgIds.add(report.getLong("entity.id"));
                sceneIds.add(report.getLong("scene.id"));
                yearIds.add(report.getLong("fyear.id"));
                periodIds.add(report.getLong("period.id"));
                currencyIds.add(report.getLong("currency.id"));
                long id = GlobalIdUtil.genGlobalLongId();
                allLogIds.add(id);
                mapReports.put(id, report);
            }
            this.sum = new AtomicInteger(reports.size());
            // The model and, further down, the DC/PC choice come from the first row only. With no
            // rows, get(0) throws and the outer catch runs; allLogIds is then empty, so no log row
            // is updated.
            modelId = reports.get(0).getLong("model");

            // find tmp model memset, replace entity ,yearperiodscene account currency
            List<RptVersionMembSetModel> rptVerMembSetModels_DC = RptVersionMembSetModel.getVersionSetModels(modelId, tmpIds, DCBP);
            List<RptVersionMembSetModel> rptVerMembSetModels_PC = RptVersionMembSetModel.getVersionSetModels(modelId, tmpIds, PCBP);
            for (RptVersionMembSetModel s : rptVerMembSetModels_DC) {
                membSet_DC.put(s.getTmpId(), s);
            }

            for (RptVersionMembSetModel s : rptVerMembSetModels_PC) {
                membSet_PC.put(s.getTmpId(), s);
            }

            initVerNumber();

            //3、check report is dc or pc
            long orgId = reports.get(0).getLong("entity.id");
            String rptCyNum = reports.get(0).getString("currency.number");
            // The report currency must equal either the org's DC currency (p2 of this pair) or its
            // PC currency from the map below. Otherwise progress jumps to 100 and the method
            // returns before any log row is written.
            String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, DCBP, "DC", 0L, 0L).p2;
            Map<Long, String> result = TransMemberUtil.getOrgPCCurrencyByOrgId(Sets.newHashSet(orgId), MemberReader.findModelNumberById(modelId));
            if (!(rptCyNum.equals(result.get(orgId)) || rptCyNum.equals(cyNum))) {
                // complete the status bar;
                taskConsumer.accept(100);
                return;
            }

            // write log - unfinish
            writeRptVerSnapshotLog(mapReports);

            //4、dc pc version number
            boolean isDC =  rptCyNum.equals(cyNum);
            String versionNumber = isDC ? dcVerNum : pcVerNum;
            String versionNumber_pre = isDC ? DCBP : PCBP;
            // Same text as dcVerNum or pcVerNum, used as the prefix when an existing number is
            // incremented.
            versionNumber_pre = versionNumber_pre + getTodayStr();
            String versionName = isDC ? ResManager.loadKDString("默认币上报自动保存版本。", "RptVerSnapshotService_0", "fi-bcm-formplugin") :
                    ResManager.loadKDString("折算币上报自动保存版本。", "RptVerSnapshotService_1", "fi-bcm-formplugin");

            // data to save
            List<DynamicObject> verdys = new ArrayList<>(16);
            // 5、query reportversion
            DynamicObjectCollection verDoc = ReportVersionDataHandle.getReportVersions(orgIds, sceneIds, yearIds, periodIds, currencyIds, tmpNumbers, isDC ? DCBP : PCBP);
            // key - logic key ; value - version number
            Map<String, String> verKey2VerNums = new HashMap<>(16);
            // Maps each existing version's logical key to its version number; if two rows share a
            // key, the one read last wins.
            for (DynamicObject verDy : verDoc) {
                String key = getVerDyKey(verDy);
                verKey2VerNums.put(key, verDy.getString("versionnumber"));
            }
            //6 handle each report
            AutoFloatLogicImpl.setThreadPageSizeSetting(modelId, -1);
            // writeback log error message <logId, log>
            Map<Long, String> failLogs = new HashMap<>(mapReports.size());
            // Each report runs in its own try block, so one bad report is recorded in failLogs
            // while the rest are still built.
            for (Map.Entry<Long, DynamicObject> e : mapReports.entrySet()) {
                long logId = e.getKey();
                DynamicObject report = e.getValue();
                try {
                    // init datas
                    long tmpId = report.getLong("template");
                    orgId = report.getLong("entity.id");
                    String orgNum = report.getString("entity.number");
                    Map<String, String> dim2Mems;
                    if (isDC) {
                        // Falls back to the template-0 setting; if neither exists, getCombine is
                        // called on null and the resulting exception marks only this report as
                        // failed.
                        dim2Mems = membSet_DC.getOrDefault(tmpId, membSet_DC.get(0L)).getCombine();
                    } else {
                        dim2Mems = membSet_PC.getOrDefault(tmpId, membSet_PC.get(0L)).getCombine();
                    }
                    // Entity, scenario, year and period always come from the report itself and
                    // override whatever the member setting holds for those dimensions.
                    dim2Mems.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
                    dim2Mems.put(DimTypesEnum.SCENARIO.getNumber(), report.getString("scene.number"));
                    dim2Mems.put(DimTypesEnum.YEAR.getNumber(), report.getString("fyear.number"));
                    dim2Mems.put(DimTypesEnum.PERIOD.getNumber(), report.getString("period.number"));

                    TemplateModel template = ModelDataProvider.getTemplateModel(tmpId);
                    // init spread.
                    Map<String, String> curDim2Mems = new HashMap<>(dim2Mems);
                    // delete repeated viewpointdimension
                    for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                        if (curDim2Mems.containsKey(v.getDimension().getNumber())) {
                            curDim2Mems.remove(v.getDimension().getNumber());
                        }
                    }

                    Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(tmpId, report.getString("data"), curDim2Mems);

                    String spreadStr = JsonSerializerUtil.toJson(sm2TmpModel.p1);
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    //create rpt query params
                    ReportRowDataQueryParam param = new ReportRowDataQueryParam();
                    param.setSceneNum(report.getString("scene.number"));
                    param.setYear(report.getString("fyear.number"));
                    param.setPeriod(report.getString("period.number"));
                    // construct snapshotmodel
                    RptVerDataSnapshotModel snapshotModel = CTMOTService.autoFloat(modelNum, modelId, false, orgId, orgNum, sm2TmpModel.p1, sm2TmpModel.p2, param, true);
                    // create version model
                    DynamicObject verDy = ReportVersionDataHandle.getSimpleRptVerDy(versionNumber, versionName, report);
                    String key = getVerDyKey(verDy);
                    // update versionnumber
                    // 当不存在时，直接用01
                    String lastNumber =  verKey2VerNums.get(key);
                    // With no prior version for this key the number is today's prefix plus "01";
                    // otherwise the last number's two-digit suffix is incremented under today's
                    // prefix, so a suffix of "07" gives prefix + "08".
                    lastNumber = lastNumber == null ? versionNumber + "01" : genCurrentVerNumber(lastNumber, versionNumber_pre);
                    verDy.set("versionnumber", lastNumber);

                    // serialize and compress snapshot model
                    String dataStr = ObjectSerialUtil.compress4GZip(ObjectSerialUtil.toByteSerialized(snapshotModel));
                    verDy.set("data", spreadStr);
                    verDy.set("rowmap", dataStr);

                    verdys.add(verDy);
                }catch (Exception err) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(err, 30));
                    // Builds the failure remark from the exception message and the request trace
                    // id; it is stored on this report's log row when the run finishes.
                    String remark = String.format(ResManager.loadKDString("上报保存版本设置有误，保存失败，失败原因：%1$s，请联系研发人员，Trace Id：%2$s。", "RptVerSnapshotService_2", "fi-bcm-formplugin"), err.getMessage(), RequestContext.get().getTraceId());
                    failLogs.put(logId, remark);
                } finally {
                    // Runs on success and failure alike; with 8 reports and 3 done, the callback
                    // gets 100 * 3 / 8 = 37 because of integer division.
                    completeSize.incrementAndGet();
                    taskConsumer.accept(100 * completeSize.get() / sum.get());
                }
            }

            //7 delete and save
            // delete
            Set<String> savedKeys = verdys.stream().map(RptVerSnapshotService::getVerDyKey).collect(Collectors.toSet());
            Set<Long> verIds = verDoc.stream().filter(verObj -> savedKeys.contains(getVerDyKey(verObj))).map(verObj -> verObj.getLong("id")).collect(Collectors.toSet());
            // Only versions read in step 5 whose key matches a newly built row are deleted by id.
            // The rows built above carry fresh ids and are saved afterwards, so they are not caught
            // by this delete.
            DeleteServiceHelper.delete("bcm_reportversion", new QFilter("id", QCP.in, verIds).toArray());

            // All new versions are saved in one call after the delete; failures from this point on
            // fall to the outer catch.
            SaveServiceHelper.save(verdys.toArray(new DynamicObject[0]));

            // finish log and write error msg
            handleLogForFinish(allLogIds, failLogs);

        } catch (Exception e) {
            // complete the status bar;
            taskConsumer.accept(100);
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            String remark = String.format(ResManager.loadKDString("上报保存版本设置有误，保存失败，失败原因：%1$s，请联系研发人员，Trace Id：%2$s。", "RptVerSnapshotService_2", "fi-bcm-formplugin"), e.getMessage(), RequestContext.get().getTraceId());
            batchUpdateRptVerSnapshotLog(allLogIds, remark);
        }
    }

    /**
     * Splits off the last two characters as the counter, increments them and pads the result to
     * two digits if shorter. The counter is attached to the given prefix rather than to the old
     * leading part, so a number from an earlier day restarts under today's prefix, and a suffix of
     * "99" gives prefix + "100".
     */
    private static String genCurrentVerNumber(String lastNumber, String prefix) {
        // split off the two-digit suffix and increment it
        String ns = lastNumber.substring(0, lastNumber.length() - 2);
        String n = lastNumber.substring(lastNumber.length() - 2);
        n = Variant.stringToNumberVar(n).add(new Variant(1)).toString();
        if (n.length() < 2) {
            n =  "0" + n;
        }
        return prefix + n;
    }

    /**
     * Logical version key built by concatenating the entity, year, period, currency and template
     * id strings; scene is not part of it.
     */
    private static String getVerDyKey(DynamicObject verDy) {
        return verDy.getString("entityid")
                + verDy.getString("yearid") + verDy.getString("periodid")
                + verDy.getString("currencyid")
                + verDy.getString("templateid");
    }

    /**
     * Creates one bcm_commitrptverlog row per report with status "0", using the mapReports key as
     * the row id so later updates can find each row by that id.
     */
    private void writeRptVerSnapshotLog(Map<Long, DynamicObject> mapReports) {
        if (mapReports.isEmpty()) {
            return;
        }
        List<DynamicObject> logDys = new ArrayList<>(mapReports.size());
        mapReports.forEach((id, report) -> {
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_commitrptverlog");
            logDy.set("id", id);
            logDy.set("modelid", report.getLong("model.id"));
            logDy.set("templateid", report.getLong("template.id"));
            logDy.set("entityid", report.getLong("entity.id"));
            logDy.set("sceneid", report.getLong("scene.id"));
            logDy.set("yearid", report.getLong("fyear.id"));
            logDy.set("periodid", report.getLong("period.id"));
            logDy.set("currencyid", report.getLong("currency.id"));
            logDy.set("reportid", report.getLong("id"));
            logDy.set("createrid", RequestContext.get().getCurrUserId());
            logDy.set("createdate", TimeServiceHelper.now());
            logDy.set("status", "0");
            logDys.add(logDy);
        });
        SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
    }

    /**
     * Sets status "2" and the shared remark on every log row of the run; it does nothing for an
     * empty id set.
     */
    private void batchUpdateRptVerSnapshotLog(Set<Long> ids, String remark) {
        if (ids.isEmpty()) {
            return;
        }
        QFilter logFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_commitrptverlog", "status,remark", logFilter.toArray());
        for (DynamicObject dy : dys) {
            dy.set("status", "2");
            dy.set("remark", remark);
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * Deletes log rows of successful reports and sets status "2" with each report's own remark on
     * the failed ones, loading only status and remark for the update.
     */
    private void handleLogForFinish(Set<Long> allIds, Map<Long, String> failLogs) {
        Set<Long> successIds = allIds.stream().filter(id -> !failLogs.containsKey(id)).collect(Collectors.toSet());
        if(!successIds.isEmpty()) {
            QFilter logFilter = new QFilter("id", QCP.in, successIds);
            DeleteServiceHelper.delete("bcm_commitrptverlog", logFilter.toArray());
        }
        if(!failLogs.isEmpty()) {
            QFilter logFilter = new QFilter("id", QCP.in, failLogs.keySet());
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_commitrptverlog", "status,remark", logFilter.toArray());
            for (DynamicObject dy : dys) {
                dy.set("status", "2");
                dy.set("remark", failLogs.get(dy.getLong("id")));
            }
            SaveServiceHelper.save(dys);
        }
    }

    /**
     * Both version prefixes combine the fixed key with today's date string from getTodayStr;
     * doRptVerSnapshot calls this before the numbers are used.
     */
    public void initVerNumber() {
        String curDayStr = getTodayStr();
        this.dcVerNum = DCBP + curDayStr;
        this.pcVerNum = PCBP + curDayStr;
    }

    /**
     * Returns year, month and day as digits with the month and day zero-padded to two places, so
     * month 3 and day 5 give "03" and "05"; the date comes from TimeServiceHelper.now() read in
     * the default Calendar time zone.
     */
    private static String getTodayStr() {
        Date date = new Date(TimeServiceHelper.now().getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        String monthtr = String.valueOf(month);
        String dayStr = String.valueOf(day);
        if (month < 10) {
            monthtr = "0" + monthtr;
        }
        if (day < 10) {
            dayStr = "0" + dayStr;
        }
        return year + monthtr + dayStr;
    }

    public void setPks(List<Object> pks) {
        this.pks = pks;
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public AtomicInteger getSum() {
        return sum;
    }

    /**
     * Replaces the total used as the progress divisor; doRptVerSnapshot overwrites it with the
     * report count once the query runs.
     */
    public void setSum(AtomicInteger sum) {
        this.sum = sum;
    }

    public AtomicInteger getCompleteSize() {
        return completeSize;
    }

    public void setCompleteSize(AtomicInteger completeSize) {
        this.completeSize = completeSize;
    }
}
