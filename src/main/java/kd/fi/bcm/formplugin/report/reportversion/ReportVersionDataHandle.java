/*
 * Reads, deletes and writes saved report versions in the bcm_reportversion entity, each identified
 * by organization, scenario, year, period, currency, template number and version number. Saving
 * starts from a workbench or report-list context. queryReports loads the live report rows from
 * bcm_reportentity, and collectEntityAndTemplates gathers their org ids and template numbers.
 * Existing versions with the same version number are then looked up in any currency, and
 * updateVersionData builds fresh rows, deletes the matched old ones and saves everything in one
 * transaction. Lookups AND together equality filters, and some variants drop the currency
 * condition. The FormShowParameter entry point takes its filter values from the custom params of
 * the form being opened.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 保存报表版本的一些方法
 */
public class ReportVersionDataHandle {
    public static final String RPTVERID = "rptverid";
    /**
     * Logger that updateVersionData uses to record a failed delete or save before the transaction
     * is rolled back.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberReader.class);

    /**
     * 通过报表组织、场景、年、期间、币种、模板信息获取版本数据
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param viewCyId
     * @param tempNum   模板编码
     * @return
     */
    public static DynamicObject getRptReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum){
        // The query sorts by versionnumber ascending, so this is the lowest-sorted version for the
        // exact org, scenario, year, period, currency and template, or null when none is stored.
        DynamicObjectCollection verRpts = getReportVersions(entityId, sceneId, yearId, periodId, viewCyId, tempNum);
        return verRpts.stream().findFirst().orElse(null);
    }

    /**
     *
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param viewCyId
     * @param tempNum   模板编码
     * @return
     */
    private static DynamicObjectCollection getReportVersions(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum){
        // Every condition is an exact match and all of them are ANDed, so a row must agree on all
        // six fields to be returned.
        QFilter filter = new QFilter("entityid", "=", entityId);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        filter.and(new QFilter("currencyid", "=",viewCyId));
        filter.and(new QFilter("templateid.number", "=",tempNum));

        // Sorted ascending by versionnumber, which getRptReportVersion relies on when it takes the
        // first element.
        return QueryServiceHelper.query("bcm_reportversion", "id,versionnumber,versionname,templateid.id,modelid,modelid.id,entityid.id,createrid,createdate,data,spreadjson,rowmap", new QFilter[]{filter}, "versionnumber");
    }

    /**
     * 忽略币种获取版本数据
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param tempNum   模板编码
     * @return
     */
    private static DynamicObjectCollection getReportVersionsIgnoreCY(long entityId, long sceneId, long yearId, long periodId, String tempNum){
        // Same filter as the currency-aware lookup but without currencyid, so versions saved in
        // every currency for this org, period and template come back together.
        QFilter filter = new QFilter("entityid", "=", entityId);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        filter.and(new QFilter("templateid.number", "=",tempNum));

        return QueryServiceHelper.query("bcm_reportversion", "id,versionnumber,versionname,templateid.id,modelid,modelid.id,entityid.id,createrid,createdate,data,spreadjson,rowmap", new QFilter[]{filter}, "versionnumber");
    }

    /**
     * 通过模型获取版本数据，按版本号倒序
     * @param modelId
     * @return
     */
    private static DynamicObjectCollection getReportVersions(long modelId){
        QFilter filter = new QFilter("modelid", "=", modelId);

        // Descending order puts the highest version number first, which getLargestReportVersion
        // depends on.
        return QueryServiceHelper.query("bcm_reportversion", "id,versionnumber,versionname,createrid,createdate,data,spreadjson", new QFilter[]{filter}, "versionnumber desc");
    }

    /**
     * 根据模型获取最大版本的 bcm_reportversion实体
     * @param modelId
     * @return
     */
    public static DynamicObject getLargestReportVersion(long modelId){
        // Returns null when the model has no stored versions at all.
        DynamicObjectCollection verRpts = getReportVersions(modelId);
        return verRpts.stream().findFirst().orElse(null);
    }

    /**
     * 通过报表组织、场景、年、期间、币种、模板编码以及版本号删除版本数据
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param viewCyId
     * @param tempNum   模板编码
     * @return
     */
    public static int deleteRptReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum, String versionnumber){
        // All seven fields including the version number must match, so only that one version's
        // rows are removed; the returned int is what DeleteServiceHelper reports for the delete.
        QFilter filter = new QFilter("entityid", "=", entityId);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        filter.and(new QFilter("currencyid", "=",viewCyId));
        filter.and(new QFilter("templateid.number", "=",tempNum));
        filter.and(new QFilter("versionnumber", "=", versionnumber));

        return DeleteServiceHelper.delete("bcm_reportversion", new QFilter[] { filter });
    }

    /**
     *通过报表组织、场景、年、期间、币种、模板编码以及版本号获取报表版本数据 bcm_reportversion实体
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param viewCyId
     * @param tempNum   模板编码
     * @param versionnumber 版本号
     * @return
     */
    public static DynamicObject getReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum, String versionnumber) {
        QFilter filter = new QFilter("entityid", "=", entityId);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        filter.and(new QFilter("currencyid", "=",viewCyId));
        filter.and(new QFilter("templateid.number", "=",tempNum));
        filter.and(new QFilter("versionnumber", "=", versionnumber));
        // Only the id is queried first; loadSingle then loads the complete entity by that id, and
        // null is returned when nothing matches.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportversion", "id", new QFilter[]{filter});
        if(dy == null){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_reportversion");
    }

    /**
     *忽略币种 获取报表版本数据 bcm_reportversion实体
     * @param entityId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param tempNum   模板编码
     * @param versionnumber 版本号
     * @return
     */
    public static DynamicObject getReportVersionIgnoreCy(long entityId, long sceneId, long yearId, long periodId, String tempNum, String versionnumber) {
        QFilter filter = new QFilter("entityid", "=", entityId);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        filter.and(new QFilter("templateid.number", "=",tempNum));
        filter.and(new QFilter("versionnumber", "=", versionnumber));
        // Same two-step lookup as getReportVersion, but rows of any currency can match.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportversion", "id", new QFilter[]{filter});
        if(dy == null){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_reportversion");
    }

    /**
     *获取版本数据 bcm_reportversion实体的DynamicObjectCollection
     * @param entityIds 组织ID
     * @param sceneId   场景ID
     * @param yearId    年ID
     * @param periodId  期间ID
     * @param viewCyId  币种ID
     * @param tempNums  模板编码
     * @param versionnumber 版本号
     * @return
     */
    public static DynamicObjectCollection getReportVersions(Set<Long> entityIds, long sceneId, long yearId, long periodId, long viewCyId, Set<String> tempNums, String versionnumber){
        QFilter filter = new QFilter("entityid", "in", entityIds);
        filter.and(new QFilter("sceneid", "=", sceneId));
        filter.and(new QFilter("yearid", "=", yearId));
        filter.and(new QFilter("periodid", "=", periodId));
        // A currency of 0 disables the currency condition; both saveReportVersions methods pass 0
        // so that an existing version is found whatever currency it was stored under.
        if(viewCyId != 0)
            filter.and(new QFilter("currencyid", "=", viewCyId));
        filter.and(new QFilter("templateid.number", "in", tempNums));
        filter.and(new QFilter("versionnumber", "=", versionnumber));

        // entityid.id, currencyid.id and templateid.number are selected because updateVersionData
        // builds its match key from exactly these three fields.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportversion", "id,entityid,entityid.id,currencyid,currencyid.id,templateid.id,templateid.number,versionnumber,createrid,createdate", new QFilter[]{filter});
        if(doc == null)
            return null;
        return doc;
    }


    /**
     *获取版本数据 bcm_reportversion实体的DynamicObjectCollection
     * @param entityIds 组织ID
     * @param sceneIds   场景ID
     * @param yearIds    年ID
     * @param periodIds  期间ID
     * @param viewCyIds  币种ID
     * @param tempNums  模板编码
     * @param versionnumber 版本号
     * @return
     */
    public static DynamicObjectCollection getReportVersions(Set<Long> entityIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, Set<Long> viewCyIds, Set<String> tempNums, String versionnumber){
        QFilter filter = new QFilter("entityid", "in", entityIds);
        filter.and(new QFilter("sceneid", "in", sceneIds));
        filter.and(new QFilter("yearid", "in", yearIds));
        filter.and(new QFilter("periodid", "in", periodIds));
        filter.and(new QFilter("currencyid", "in", viewCyIds));
        filter.and(new QFilter("templateid.number", "in", tempNums));
        // Prefix match on versionnumber: passing "V1" matches "V1", "V10" and "V1.2", unlike the
        // exact match used elsewhere.
        filter.and(new QFilter("versionnumber", "like", versionnumber+ "%"));

        return QueryServiceHelper.query("bcm_reportversion", "id,entityid,yearid,periodid,currencyid,templateid,templateid.id,templateid.number,versionnumber", new QFilter[]{filter});
    }


    /**
     * 保存版本数据
     * @param context
     * @param verName
     */
    public static  Set<String>  saveReportVersions(WorkBenchContext context, String verNum, Object verName) {
        // When the context has no reports, the returned template set is empty and nothing is
        // queried, deleted or saved.
        Set<Long> reportIds = context.getReports();
        Set<String> temNums = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(reportIds)){
            List<DynamicObject> objects = queryReports(reportIds);

            Set<Long> entityIds = new HashSet<>(16);
            collectEntityAndTemplates(objects, entityIds, temNums);

            // isEc is false here, so every new row stores the context's real currency id
            // unchanged, while the lookup of old rows ignores currency.
            updateVersionData(
                    getReportVersions(entityIds, context.getScenarioId(), context.getFyId(), context.getPeriodId(),0L, temNums, verNum),
                    objects, verNum, verName, context.getModelId(), context.getScenarioId(), context.getFyId(), context.getPeriodId(), context.getRealCurrencyId(), false
            );
        }
        // Returns the template numbers of the reports that were versioned; empty when nothing was
        // saved.
        return temNums;
    }

    /**
     * Fills the caller's two sets in place; duplicate orgs or templates across reports collapse to
     * one entry each.
     */
    private static void collectEntityAndTemplates(List<DynamicObject> reports, Set<Long> entityIds, Set<String> temNums) {
        if (CollectionUtils.isNotEmpty(reports)) {
            reports.forEach(r -> {
                long org = r.getLong("entity.id");
                entityIds.add(org);
                temNums.add(r.getString("template.number"));
            });
        }
    }

    /**
     * Loads the report rows, including their spreadjson and data content, which are copied
     * verbatim into each version row.
     */
    private static List<DynamicObject> queryReports(Set<Long> reports) {
        List<DynamicObject> dyos = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_reportentity",
                "id,entity.id,template.id,template.number,spreadjson,data",
                new QFilter[]{new QFilter("id", "in", reports)}).forEach(d->dyos.add(d));
        return dyos;
    }

    /**
     * Builds one new version row per report, carrying over creator and creation date from a
     * matching old row, then deletes all rows in rptVerDoc and saves the new ones. Returns the
     * saved objects; when reports is empty it returns an empty list and leaves stored data
     * untouched.
     */
    public static List<DynamicObject> updateVersionData(DynamicObjectCollection rptVerDoc, List<DynamicObject> reports,
                                                        String verNum, Object verName, long modelId, long scenceId, long fyId, long periodId, long currencyId, boolean isEc) {
        List<DynamicObject> verRpts = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(reports))
            return verRpts;
        Map<String, DynamicObject> verKey2Dy = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        if (rptVerDoc != null && !rptVerDoc.isEmpty()) {
            // Keys are org id, currency id and template number joined with no separator: org 12,
            // currency 3, template "T1" gives "123T1". When two old rows share a key, the later
            // one wins.
            verKey2Dy = rptVerDoc.stream().collect(Collectors.toMap(
                    k -> getVerKey(k.getString("entityid.id"),
                            k.getString("currencyid.id"),
                            k.getString("templateid.number")),
                    v -> v, (o1, o2) -> o2));
            // Every row passed in is deleted later, including rows whose key no report in this
            // batch matches.
            ids = rptVerDoc.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        }
        ORM orm = ORM.create();
        // 遍历前端传过来的报表
        // 原有版本数据会被删除后重新保存，已有版本保留原创建人和创建时间
        for (DynamicObject report : reports) {
            // A fresh object is created for every report, so old rows are replaced by new inserts
            // rather than updated in place.
            DynamicObject dy = orm.newDynamicObject("bcm_reportversion");
            dy.set("modelid", modelId);
            dy.set("templateid", report.getLong("template.id"));
            long orgID = report.getLong("entity.id");
            dy.set("entityid", orgID);
            dy.set("sceneid", scenceId);
            dy.set("yearid", fyId);
            dy.set("periodid", periodId);
            // When isEc is set, the org's own currency for this year and period replaces the
            // passed id; if the helper returns null, the passed currency id is kept.
            long realCuId = currencyId;
            // 若选取的币种为DC或EC。则需要将币种进行转换
            if(isEc){
                DynamicObject cy =  OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgID, fyId, periodId);
                if(cy != null){
                    realCuId = cy.getLong("id");
                }
            }

            dy.set("currencyid", realCuId);
            dy.set("spreadjson", report.getString("spreadjson"));
            dy.set("data", report.getString("data"));
            // The lookup key uses realCuId, the currency stored on the row. A match keeps the
            // original creator and creation date. Any other row is stamped with the current user
            // and time.
            String verKey = getVerKey(String.valueOf(orgID), String.valueOf(realCuId),
                    report.getString("template.number"));
            if (verKey2Dy.containsKey(verKey)) {
                dy.set("createrid", verKey2Dy.get(verKey).getLong("createrid"));
                dy.set("createdate", verKey2Dy.get(verKey).getDate("createdate"));
            } else {
                dy.set("createrid", RequestContext.get().getCurrUserId());
                dy.set("createdate", TimeServiceHelper.now());
            }
            // The modifier and modify date are always the current user and time, even when the
            // creator is carried over.
            dy.set("modifierid", RequestContext.get().getCurrUserId());
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("versionnumber", verNum);
            dy.set("versionname", verName);
            verRpts.add(dy);
        }
        // All previously matched versions are deleted before the new rows are saved, so old and
        // new rows for the same version number never coexist. The delete and the save run in one
        // transaction; any failure is logged, rolled back and rethrown to the caller.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Skips the delete when no earlier version was found, so a first-time save only
                // inserts.
                if(CollectionUtils.isNotEmpty(ids)){
                    QFilter filter = new QFilter("id", "in", ids);
                    DeleteServiceHelper.delete("bcm_reportversion", new QFilter[] { filter });
                }
                SaveServiceHelper.save(verRpts.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                txHandle.markRollback();
                log.error(e);
                throw e;
            }
        }
        return verRpts;
    }

    /**
     * 保存版本数据
     * @param context
     * @param verName
     */
    public static List<DynamicObject>  saveReportVersions(ReportListContext context, String verNum, Object verName) {
        // Templates whose reportstatus equals the UNWEAVE status are excluded, so those reports
        // get no version row.
        List<DynamicObject> reportlists = Arrays.stream(context.getTemplates())
                .filter(t -> !ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")))
                .collect(Collectors.toList());
        // The report ids come from each remaining template's report.id, and these are the rows
        // copied into versions.
        Set<Long> reports = reportlists.stream().map(t -> t.getLong("report.id")).collect(Collectors.toSet());
        List<DynamicObject> objects = queryReports(reports);
        Set<Long> entityIds = new HashSet<>(16);
        Set<String> temNums = new HashSet<>(16);
        collectEntityAndTemplates(objects, entityIds, temNums);
        // The selected currency is resolved to its member number in the model; "DC" or "EC" turns
        // on per-org currency resolution in updateVersionData.
        IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(context.modelId), context.cyId);
        String cyNumber = cyNode.getNumber();

        return updateVersionData(
                getReportVersions(entityIds, context.scenceId, context.yearId, context.periodId,0L, temNums, verNum),
                objects
                , verNum
                , verName
                , context.modelId
                , context.scenceId
                , context.yearId
                , context.periodId
                , context.cyId
                , "DC".equals(cyNumber) || "EC".equals(cyNumber)
        );
    }

    /**
     * 构造版本对象，用于后期的保存
     * @param verNum
     * @param verName
     * @return
     */
    public static DynamicObject getSimpleRptVerDy(String verNum, Object verName, DynamicObject report) {
        // Builds an unsaved version object straight from a report row; the caller must persist it.
        // Unlike updateVersionData, it never carries over an earlier creator and takes every
        // dimension from the report itself.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_reportversion");
        dy.set("modelid", report.getLong("model.id"));
        dy.set("templateid", report.getLong("template.id"));
        dy.set("entityid", report.getLong("entity.id"));
        dy.set("sceneid", report.getLong("scene.id"));
        dy.set("yearid", report.getLong("fyear.id"));
        dy.set("periodid", report.getLong("period.id"));
        dy.set("spreadjson", report.getString("spreadjson"));
        dy.set("data", report.getString("data"));
        // 币种取报表对象的数据
        dy.set("currencyid", report.getLong("currency.id"));
        dy.set("createrid", RequestContext.get().getCurrUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("modifierid", RequestContext.get().getCurrUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        dy.set("versionnumber", verNum);
        dy.set("versionname", verName);
        return dy;
    }

    /**
     * Match key for updateVersionData; both the stored rows and the new rows must build it from
     * the same three values in the same order.
     */
    private static String getVerKey(String orgId, String cyID, String tempNum) {
        return orgId + cyID + tempNum;
    }

    /**
     * Custom-param key whose mere presence, whatever its value, makes getRptReportVersions ignore
     * currency.
     */
    public static final String ISIGNORE = "isIgnore";

    /**
     * Lowest-sorted version for the form's parameters, or null when none matches or the lookup
     * failed.
     */
    public static DynamicObject getRptReportVersion(FormShowParameter param){
        DynamicObjectCollection verRpts = getRptReportVersions(param);
        return verRpts.stream().findFirst().orElse(null);
    }
    /**
     * Resolves org, currency and template from the form's custom params and queries matching
     * versions; any exception along the way yields an empty collection instead of propagating.
     */
    public static DynamicObjectCollection getRptReportVersions(FormShowParameter param) {
        try {
            // tmpid is expected as a String holding a numeric id, while the other params are cast
            // directly to Long; a wrong type raises an exception that the catch turns into an
            // empty result.
            Object tmpid = param.getCustomParam("tmpid");
            Object modelId = param.getCustomParam("KEY_MODEL_ID");
            Object cyId = param.getCustomParam("cyId");
            Object yearId = param.getCustomParam("yearId");
            Object periodId = param.getCustomParam("periodId");
            Object reportOrgId = param.getCustomParam("reportOrgId");
            // The org id is turned into its member number and back into a member id within the
            // model's number, so the filter uses the id the model's member reader resolves for
            // that number.
            String orgNum = MemberReader.findEntityMemberById((Long) modelId, (Long) reportOrgId).getNumber();
            reportOrgId = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum).getId();
            Object sceneId = param.getCustomParam("sceneId");
            // The org's currency for the year and period is fetched even when it is not needed; if
            // this throws, the whole lookup returns an empty collection.
            DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
            IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelId), (Long) cyId);
            String cyNumber = cyNode.getNumber();
            long viewCyId;
            // For DC or EC the org's own currency id is used as the filter; otherwise the cyId
            // param is used as is.
            if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
                viewCyId = cy.getLong("id");
            } else {
                viewCyId = (Long) cyId;
            }
            // The template is loaded by id only to obtain its number, which is what the version
            // queries filter on.
            DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group", new QFilter[]{new QFilter("id", "=", Long.valueOf((String) tmpid))});
            DynamicObjectCollection verrpts;
            // With the ignore key present, viewCyId is computed but not used, and versions of
            // every currency are returned.
            if (param.getCustomParams().containsKey(ISIGNORE)) {
                // 忽略币种
                verrpts = getReportVersionsIgnoreCY((Long) reportOrgId, (Long) sceneId, (Long) yearId, (Long) periodId, temp.getString("number"));
            } else {
                verrpts = getReportVersions((Long) reportOrgId, (Long) sceneId, (Long) yearId, (Long) periodId, viewCyId, temp.getString("number"));
            }
            return verrpts;
        } catch (Exception e) {
            // Failures are swallowed here, so callers cannot tell an error from an absence of
            // versions.
            return new DynamicObjectCollection();
        }
    }
}
