package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The values typed into the cells of one template tab of the paper template editor, not yet taken
 * into an entry: cell position (as "A1") to value, in the order typed.
 */
public class AdjustTabDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, BigDecimal> updateEntryList = new LinkedHashMap<>(16);

    public boolean isEmpty() {
        return updateEntryList.isEmpty();
    }

    public void forEach(BiConsumer<String, BigDecimal> action) {
        updateEntryList.forEach(action);
    }

    public Map<String, BigDecimal> getUpdateEntryList() {
        return updateEntryList;
    }

    public void setUpdateEntryList(Map<String, BigDecimal> updateEntryList) {
        this.updateEntryList = new LinkedHashMap<>(updateEntryList);
    }

    void put(String pos, BigDecimal value) {
        updateEntryList.put(pos, value);
    }

    void remove(String pos) {
        updateEntryList.remove(pos);
    }
}
