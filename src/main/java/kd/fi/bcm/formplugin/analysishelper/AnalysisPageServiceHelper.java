package kd.fi.bcm.formplugin.analysishelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.Pair;

/**
 * Helpers of the analysis helper page opened on selected cells.
 */
public class AnalysisPageServiceHelper {

    private AnalysisPageServiceHelper() {
    }

    /**
     * The dimensions whose member differs between the selected cells (each a dimension -> member
     * map), and whether they are few enough for the analysis (at most two).
     */
    public static Pair<Boolean, List<String>> isHaveOnlyOneChangeDim(Map<String, Map<String, String>> selectedCellsInfoMap,
            long modelId) {
        List<String> changeDims = new ArrayList<>(4);
        Collection<Map<String, String>> cells = selectedCellsInfoMap.values();
        Map<String, String> first = cells.isEmpty() ? null : cells.iterator().next();
        if (first != null) {
            for (Map<String, String> cell : cells) {
                for (Map.Entry<String, String> member : cell.entrySet()) {
                    if (!Objects.equals(member.getValue(), first.get(member.getKey())) && !changeDims.contains(member.getKey())) {
                        changeDims.add(member.getKey());
                    }
                }
            }
        }
        return Pair.onePair(changeDims.size() <= 2, changeDims);
    }
}
