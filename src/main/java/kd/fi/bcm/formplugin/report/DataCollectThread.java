/*
 * Runs one batch data collection for a template and organisation away from the request thread, and
 * reports its state through the page cache keyed by the page id. Progress is set to 50 and the
 * three counters to zero before the work starts. On completion the serialized spread manager and
 * the success, failure and tip counts are written, and progress is set to 100 last. Any throwable
 * becomes a saved failure log entry and a single failure count instead of being rethrown.
 */
package kd.fi.bcm.formplugin.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class DataCollectThread<V> implements Runnable {

    /**
     * Cache key the caller polls for progress; the value is a percentage string, "50" while
     * running and "100" once finished on either path.
     */
    protected static final String CACHEKEY_PROGRESS = "datacollect_progress";

    private Long templateId;

    private Long orgId;

    private String modelnumber;

    private Long modelId;

    private Map<String, String> mapViewPoint;

    private boolean hasdim;

    private SpreadManager sm;

    private String pageId;

    private boolean isClearData;

    /**
     * Cache keys for the success, failure and tip counters, each stored as a decimal string.
     */
    private static final String SUCCUNUMS = "succnums";
    private static final String FAILNUMS = "failnums";
    private static final String TIPNUMS = "tipnums";

    public DataCollectThread(Long templateId, Long orgId, String modelnumber, Long modelId,
                             Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm, String pageId, boolean isClearData) {
        super();
        this.templateId = templateId;
        this.orgId = orgId;
        this.modelnumber = modelnumber;
        this.modelId = modelId;
        this.mapViewPoint = mapViewPoint;
        this.hasdim = hasdim;
        this.sm = sm;
        this.pageId = pageId;
        this.isClearData = isClearData;
    }

    @Override
    public void run() {
        OrgDCContext con = null;
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(CACHEKEY_PROGRESS, String.valueOf(50));
        pageCache.put(SUCCUNUMS, "0");
        pageCache.put(FAILNUMS, "0");
        pageCache.put(TIPNUMS, "0");
        // Resolved before the try so that the failure log can be tied to the base member of the
        // organisation.
        long baseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        try {
            con = DataCollectUtil.doCollectWithClearData(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim,
                    sm, isClearData);
        } catch (Throwable e) {
            // Catching Throwable means errors also end with progress at 100 instead of leaving the
            // page stuck at 50. The scenario, year and period members are looked up from the
            // viewpoint map by dimension number and place the log entry in its period.
            IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                    mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber,
                    mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                    mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
            String msg = String.format(
                    ResManager.loadKDString("批量取数失败：%s。", "OrgDataCollectService_0", "fi-bcm-business", new Object[0]),
                    kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg(e));
            DynamicObject dy = DataCollectServiceHelper.getLog("",templateId, baseOrgId, 0, modelId, period.getId(), scenario.getId(),
                    fy.getId(), msg, "");
            SaveServiceHelper.save(new DynamicObject[] {dy});
            // No collection result exists here, so the spread manager passed to the constructor is
            // cached unchanged.
            pageCache.put("sm", JsonSerializerUtil.toJson(sm));
            pageCache.put(SUCCUNUMS, "0");
            pageCache.put(FAILNUMS, "1");
            pageCache.put(TIPNUMS, "0");
            pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
            return;
        }
        // Counts come from the context returned by the collection. Progress is written after them,
        // so a reader that sees 100 already finds the counts set.
        pageCache.put("sm", JsonSerializerUtil.toJson(con.getSpreadManager()));
        pageCache.put(SUCCUNUMS, String.valueOf(con.getSuccessacctSum()));
        pageCache.put(FAILNUMS, String.valueOf(con.getFailacctSum()));
        pageCache.put(TIPNUMS, String.valueOf(con.getTipLogSum()));
        pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
    }

}
