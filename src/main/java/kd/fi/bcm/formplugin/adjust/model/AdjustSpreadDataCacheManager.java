package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * The values typed into the template tabs of the paper template editor, per tab key, kept in the
 * page cache between requests (written back by updateCache).
 */
public class AdjustSpreadDataCacheManager {

    private static final String CACHE_KEY = "adjustSpreadDataCache";

    private final IPageCache pageCache;

    private final HashMap<String, AdjustTabDataInfo> infos;

    public AdjustSpreadDataCacheManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        String cached = pageCache.get(CACHE_KEY);
        HashMap<String, AdjustTabDataInfo> read = cached == null ? null : ObjectSerialUtil.deSerializedBytes(cached);
        this.infos = read == null ? new HashMap<>(8) : read;
    }

    /** The tab's values, null when none were kept for it. */
    public AdjustTabDataInfo queryInfoByTabKey(String tabKey) {
        return infos.get(tabKey);
    }

    /** The tab's values, an empty set kept for it when none were. */
    public AdjustTabDataInfo getInfoByTabKey(String tabKey) {
        return infos.computeIfAbsent(tabKey, k -> new AdjustTabDataInfo());
    }

    public void clearInfoByTabKey(String tabKey) {
        infos.remove(tabKey);
    }

    /**
     * Keeps the value typed into the cell of the tab and returns it as a number; a value that is
     * empty or no number drops what was kept for the cell and gives null.
     */
    public BigDecimal putValueInCache(String tabKey, int row, int col, Object value) {
        String pos = ExcelUtils.xy2Pos(col, row);
        String text = value == null ? null : value.toString().trim();
        if (!NumberUtil.isNumeric(text)) {
            AdjustTabDataInfo info = infos.get(tabKey);
            if (info != null) {
                info.remove(pos);
            }
            return null;
        }
        BigDecimal number = new BigDecimal(text);
        getInfoByTabKey(tabKey).put(pos, number);
        return number;
    }

    /** Writes the kept values back to the page cache. */
    public void updateCache() {
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(infos));
    }
}
