package kd.fi.bcm.formplugin.template.util;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * Sequence (row number) areas of a template.
 */
public final class TemplateSeqUtil {

    private TemplateSeqUtil() {
    }

    /**
     * Removes from the candidates the sequence areas that cannot be the source ("from area") of
     * the sequence of dataArea without a cycle: the sequence of dataArea itself and every sequence
     * whose chain of source areas leads back to dataArea.
     */
    public static void filterCycleRefrence(List<SequenceInfo> data, String dataArea) {
        if (data == null || data.isEmpty() || dataArea == null) {
            return;
        }
        data.removeIf(info -> leadsTo(info, dataArea));
    }

    private static boolean leadsTo(SequenceInfo info, String dataArea) {
        Set<SequenceInfo> seen = new HashSet<>();
        SequenceInfo current = info;
        while (current != null && seen.add(current)) {
            if (Objects.equals(current.getDataArea(), dataArea)) {
                return true;
            }
            current = current.getFromarea();
        }
        // a chain that comes back on itself is a cycle already
        return current != null;
    }
}
