/*
 * Stores and reads saved work paper versions as bcm_workpaperversion rows. Saving first looks up
 * the rows that already exist for the context's organization, scenario, year, period, currency,
 * selected templates and version number. It then builds one new row per selected template, holding
 * the template's spread JSON, its data and a compressed snapshot. In one transaction it deletes
 * the old rows and saves the new ones. Creator and creation date carry over from an old row with
 * the same organization, currency and template key. All lookups filter on the base tree node id of
 * the organization member rather than the member id passed in.
 */
package kd.fi.bcm.formplugin.workingpaper.version;

import java.util.ArrayList;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService.WSnapshotContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description: 工作底稿版本相关数据
 */
public class WorkPaperVersionHelper {

    /**
     * Field names on bcm_workpaperversion, used both in query filters and in the selected field
     * list.
     */
    public static final String ENTITYID = "entityid";

    public static final String SCENEID = "sceneid";

    public static final String YEARID = "yearid";

    public static final String PERIODID = "periodid";

    public static final String CURRENCYID = "currencyid";

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberReader.class);

    /**
     * Passing getReportVersions' result as the old rows means re-saving an existing version number
     * replaces its rows instead of adding duplicates.
     */
    public static List<DynamicObject> saveWorkPaperVersions(WSnapshotContext context, String verNum, Object verName) {
        return updateVersionData(getReportVersions(context, verNum), context, verNum, verName);
    }

    public static List<DynamicObject> updateVersionData(DynamicObjectCollection rptVerDoc, WSnapshotContext context, String verNum, Object verName) {
        // Loads the selected templates. When none are found, the method returns an empty list
        // before any delete, so existing versions stay in place.
        DynamicObjectCollection tempDoc = QueryServiceHelper.query("bcm_templateentity", "id,number,rptdata,rptspreadjson", new QFilter("id", "in", context.getSelTmpIds()).toArray());
        List<DynamicObject> verRpts = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(tempDoc)){
            return verRpts;
        }
        Map<String, DynamicObject> verKey2Dy = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        if(rptVerDoc != null && !rptVerDoc.isEmpty()){
            // Keys the existing rows by entity number, currency id and template number; if two
            // rows share a key, the later one wins. Every old row's id is kept for deletion,
            // whether or not a new row replaces it.
            verKey2Dy = rptVerDoc.stream().collect(Collectors.toMap(k -> getVerKey(k.getString("entityid.number"), k.getString("currencyid.id"), k.getString("templateid.number")), v -> v, (o1, o2) -> o2));
            ids = rptVerDoc.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        }
        ORM orm = ORM.create();
        DynamicObject dy;
        for (DynamicObject temp : tempDoc) {
            dy = orm.newDynamicObject("bcm_workpaperversion");
            dy.set("modelid", context.getModelid());
            dy.set("templateid", temp.getLong("id"));
            // Versions are stored against the base tree node of the organization member. This
            // value is the same for every template in the loop.
            long orgid = MemberReader.findEntityMemberById(context.getModelid(), context.getOrgId()).getBaseTreeNode().getId();
            dy.set("entityid", orgid);
            dy.set("sceneid", context.getSceneId());
            dy.set("yearid", context.getFyId());
            dy.set("periodid", context.getPeriodId());
            dy.set("currencyid", context.getCyId());
            dy.set("spreadjson", temp.getString("rptspreadjson"));
            dy.set("data", temp.getString("rptdata"));
            // Builds the snapshot for this one template with the shared context, then serializes
            // it and GZip-compresses it into a string for the rowmap field.
            WPVerDataSnapshotModel snapshotModel = WorkPaperSnapshotService.getWPSpreadMangerDatas(ModelDataProvider.getTemplateModel(temp.getLong("id")), context);
            String dataStr = ObjectSerialUtil.compress4GZip(ObjectSerialUtil.toByteSerialized(snapshotModel));
            dy.set("rowmap", dataStr);
            // Must be built the same way as the keys of the existing rows: context.getOrgNum()
            // stands for entityid.number and the current cyId for currencyid.id.
            String verKey = getVerKey(context.getOrgNum(), String.valueOf(context.getCyId()), temp.getString("number"));
            // A matching old row keeps its creator and creation date. The modifier and modify date
            // are always the current user and time.
            if(verKey2Dy.containsKey(verKey)){
                dy.set("createrid", verKey2Dy.get(verKey).getLong("createrid"));
                dy.set("createdate", verKey2Dy.get(verKey).getDate("createdate"));
            }else{
                dy.set("createrid", RequestContext.get().getCurrUserId());
                dy.set("createdate", TimeServiceHelper.now());
            }
            dy.set("modifierid", RequestContext.get().getCurrUserId());
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("versionnumber", verNum);
            dy.set("versionname", verName);
            verRpts.add(dy);
        }
        // Deletion happens before saving, in one transaction. Any exception rolls both back,
        // is logged and is passed on to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                // The delete runs only when old rows exist; all new rows are then saved in one
                // call.
                if(CollectionUtils.isNotEmpty(ids)){
                    QFilter filter = new QFilter("id", "in", ids);
                    DeleteServiceHelper.delete("bcm_workpaperversion", new QFilter[]{filter});
                }
                SaveServiceHelper.save(verRpts.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
        return verRpts;
    }

    /**
     * Joins the three parts with no separator. For example, organization ORG01, currency 1001 and
     * template WP01 give ORG011001WP01. Callers pass an organization number here despite the
     * parameter name.
     */
    private static String getVerKey(String orgId, String cyID, String tempNum) {
        return orgId + cyID + tempNum;
    }

    /**
     * 获取底稿各版本数据
     * */
    public static DynamicObjectCollection getReportVersions(WSnapshotContext context, String versionnumber) {

        // Reads all matching versions together with their data, spread JSON and rowmap. A currency
        // id of 0 drops the currency filter and returns every currency; an empty versionnumber
        // returns every version number.
        long orgid = context.getOrgId();
        long sceneId = context.getSceneId();
        long yearId = context.getFyId();
        long periodId = context.getPeriodId();
        long viewCyId = context.getCyId();
        Set<String> tempNums = new HashSet<>(16);
        // Templates are matched by number, not id, so versions saved under any template entity
        // with one of these numbers also match.
        DynamicObjectCollection tempDoc = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter("id", "in", context.getSelTmpIds()).toArray());
        for (DynamicObject dy : tempDoc) {
            tempNums.add(dy.getString("number"));
        }
        // Uses the same base tree node conversion as saving, so the filter matches the entity ids
        // that updateVersionData stored.
        orgid = MemberReader.findEntityMemberById(context.getModelid(), orgid).getBaseTreeNode().getId();
        QFilter filter = new QFilter(ENTITYID, "=", orgid);
        filter.and(new QFilter(SCENEID, "=", sceneId));
        filter.and(new QFilter(YEARID, "=", yearId));
        filter.and(new QFilter(PERIODID, "=", periodId));
        if (viewCyId != 0L) {
            filter.and(new QFilter(CURRENCYID, "=", viewCyId));
        }
        filter.and(new QFilter("templateid.number", "in", tempNums));
        if (StringUtils.isNotEmpty(versionnumber)) {
            filter.and(new QFilter("versionnumber", "=", versionnumber));
        }

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_workpaperversion",
                "id,versionnumber,versionname,templateid,templateid.id,templateid.number,modelid,modelid.id," + ENTITYID + ".id," + ENTITYID + "," + ENTITYID + ".number," + CURRENCYID + "," + CURRENCYID + ".id,createrid,createdate,data,spreadjson,rowmap", new QFilter[] { filter });

        return doc == null ? null : doc;
    }

    /**
     * Uses only the first selected template, so selTmpIds must not be empty or get(0) throws.
     * Unlike getReportVersions, the currency filter is always applied, even for 0. Only the id is
     * queried first; the full object is then loaded, and null is returned when nothing matches.
     */
    public static DynamicObject getReportVersion(WSnapshotContext context, String versionnumber) {
        long orgid = MemberReader.findEntityMemberById(context.getModelid(), context.getOrgId()).getBaseTreeNode().getId();
        QFilter filter = new QFilter(ENTITYID, "=", orgid);
        filter.and(new QFilter(SCENEID, "=", context.getSceneId()));
        filter.and(new QFilter(YEARID, "=", context.getFyId()));
        filter.and(new QFilter(PERIODID, "=", context.getPeriodId()));
        filter.and(new QFilter(CURRENCYID, "=", context.getCyId()));
        String tempNum = ModelDataProvider.getTemplateModel(context.getSelTmpIds().get(0)).getNumber();
        filter.and(new QFilter("templateid.number", "=", tempNum));
        if (StringUtils.isNotEmpty(versionnumber)) {
            filter.and(new QFilter("versionnumber", "=", versionnumber));
        }
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_workpaperversion",
                "id", new QFilter[] { filter });
        return dy == null ? null : BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_workpaperversion");
    }

    /**
     * Performs the same single-version lookup from explicit ids and a template number. Here
     * versionnumber is always added to the filter, even when empty, so it never widens the match.
     */
    public static DynamicObject getReportVersion(long modelId, long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum, String versionnumber) {
        long orgid = MemberReader.findEntityMemberById(modelId, entityId).getBaseTreeNode().getId();
        QFilter filter = new QFilter(ENTITYID, "=", orgid);
        filter.and(new QFilter(SCENEID, "=", sceneId));
        filter.and(new QFilter(YEARID, "=", yearId));
        filter.and(new QFilter(PERIODID, "=", periodId));
        filter.and(new QFilter(CURRENCYID, "=", viewCyId));
        filter.and(new QFilter("templateid.number", "=", tempNum));
        filter.and(new QFilter("versionnumber", "=", versionnumber));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_workpaperversion",
                "id", new QFilter[] { filter });
        return dy == null ? null : BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_workpaperversion");
    }

}
