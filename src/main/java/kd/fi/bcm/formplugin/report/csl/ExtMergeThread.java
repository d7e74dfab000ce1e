package kd.fi.bcm.formplugin.report.csl;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.util.ExtDataMergeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Runnable that sums the extended data of a report's sheet over its organisations (clearing the
 * sheet's extended data first), keeping the source organisations or not, and reports progress and
 * failure through the page cache of pageId ("datacollect_progress", "exterror").
 */
public class ExtMergeThread implements Runnable {

    private static final String CACHE_KEY_PROGRESS = "datacollect_progress";

    private final WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());

    private final SpreadManager sm;

    private final String modelNumber;

    private final IRelaMembSupplier orgSupplier;

    private final String pageId;

    private final boolean keepEntity;

    public ExtMergeThread(SpreadManager sm, String modelNumber, IRelaMembSupplier orgSupplier, String pageId, boolean keepEntity) {
        this.sm = sm;
        this.modelNumber = modelNumber;
        this.orgSupplier = orgSupplier;
        this.pageId = pageId;
        this.keepEntity = keepEntity;
    }

    @Override
    public void run() {
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(CACHE_KEY_PROGRESS, "1");
        try {
            ExtDataMergeUtil.clearExtData(sm, modelNumber, orgSupplier);
            ExtDataMergeUtil.mergeExtData(sm, modelNumber, orgSupplier, keepEntity);
        } catch (Exception e) {
            logger.error(e);
            pageCache.put("exterror", e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            pageCache.put(CACHE_KEY_PROGRESS, "100");
        }
    }
}
