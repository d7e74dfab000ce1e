/*
 * Maps column signs to column indexes and column descriptors for sheet 0 by scanning the
 * "entitysign" user object on header row 0. Both maps are built lazily when empty and then reused
 * until cleared. updateCache writes colmunMap to the page cache under "colmunMap", and the next
 * rebuild reloads it before scanning.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AreaPositionManger {
    private IFormView view;
    private SpreadManager spreadManager;
    /**
     * The key is the dimension number for signs starting with "bcm_" and the sign itself
     * otherwise.
     */
    private Map<String, Integer> indexMap = new LinkedHashMap<>();
    private Map<String, Colmun> colmunMap = new LinkedHashMap<>();

    public AreaPositionManger(IFormView view, SpreadManager spreadManager) {
        this.view = view;
        this.spreadManager = spreadManager;
    }
    public void setSpreadManager(SpreadManager spreadManager, boolean isClearCache) {
        this.spreadManager = spreadManager;
        // Clearing drops both maps and the cached colmunMap, so the next lookup rescans the new
        // manager's sheet.
        if (isClearCache) {
            clear();
        }
    }
    public void clear() {
        clearIndexMap();
        clearColmunMap();
    }

    private void clearIndexMap() {
        indexMap.clear();
    }


    private void clearColmunMap() {
        colmunMap.clear();
        // Also removed from the page cache, otherwise the next rebuild would reload stale columns.
        view.getPageCache().remove("colmunMap");
    }

    public Map<String, Integer> createOrGetIndexMap() {
        // Rebuilt only when empty, so header changes made after the first scan appear only through
        // resetSignIndex or after clear.
        if (CollectionUtil.isEmpty(indexMap.keySet())) {
            int maxCol = getEffectSheet().getMaxColumnCount();
            getEffectSheet().iteratorRangeCells(0, 0, 0, maxCol, (cell) -> {
                String sign = (String) cell.getUserObject("entitysign");
                if (StringUtils.isNotEmpty(sign)) {
                    if (sign.startsWith("bcm_")) {
                        // A duplicate key keeps whichever column the scan visits last.
                        indexMap.put(cell.getDimension(0).getNumber(), cell.getCol());
                    } else {
                        indexMap.put(sign, cell.getCol());
                    }
                }
            });
        }
        return indexMap;
    }

    public Map<String, Colmun> createOrGetColmunMap() {
        if (CollectionUtil.isEmpty(colmunMap.keySet())) {
            String hidenColmunMapCache = view.getPageCache().get("colmunMap");
            if (StringUtils.isNotEmpty(hidenColmunMapCache)) {
                // The cached map is loaded first and the scan only adds missing keys through
                // computeIfAbsent, so cached Colmun entries survive.
                colmunMap = (Map<String, Colmun>) ObjectSerialUtil.deSerializedBytes(hidenColmunMapCache);
            }
            int maxCol = getEffectSheet().getMaxColumnCount();
            getEffectSheet().iteratorRangeCells(0, 0, 0, maxCol, (cell) -> {
                String colKey = (String) cell.getUserObject("entitysign");
                if (StringUtils.isNotEmpty(colKey)) {
                    // Any cell with dimensions is keyed by the dimension number, whatever its sign
                    // prefix.
                    if (!CollectionUtil.isEmpty(cell.getDimensions())) {
                        String dimNum = cell.getDimension(0).getNumber();
                        colmunMap.computeIfAbsent(dimNum, a -> new Colmun(dimNum, cell.getDimension(0)));
                    } else {
                        colmunMap.computeIfAbsent(colKey, a -> new Colmun(colKey));
                    }
                }
            });
        }
        return colmunMap;
    }

    public Colmun getColmunBySign(String sign) {
        return createOrGetColmunMap().get(sign);
    }

    public Integer getColIndexBySign(String sign) {
        return createOrGetIndexMap().get(sign);
    }

    public void resetSignIndex(String sign, Integer index) {
        createOrGetIndexMap().put(sign, index);
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    private Sheet getEffectSheet() {
        return getSpreadManager().getBook().getSheet(0);
    }

    public int getCurrentMaxCol() {
        // Returns -1 for an empty map.
        return createOrGetIndexMap().values().stream().max(Integer::compareTo).orElseGet(() -> -1);
    }

    /**
     * 更新cache
     */
    public void updateCache() {
        // Building the map may itself trigger a scan, and an empty map is never written.
        if (!createOrGetColmunMap().isEmpty()) {
            getView().getPageCache().put("colmunMap", ObjectSerialUtil.toByteSerialized(createOrGetColmunMap()));
        }
    }

    public IFormView getView() {
        return view;
    }
}
