package kd.fi.bcm.formplugin.model.transfer;

import kd.bos.cache.ThreadCache;

/**
 * Dimension handling after a model import: the dimensions and members this request has read and
 * kept while importing (thread cache) are dropped, so the later upgrade steps read the imported
 * members as stored.
 */
public class DimImportUpgradeHelper {

    private DimImportUpgradeHelper() {
    }

    public static void upgradeAfterImportModel() {
        ThreadCache.clear();
    }
}
