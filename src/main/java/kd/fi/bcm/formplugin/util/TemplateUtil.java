package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Helpers of the template designer's pages.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * The text that shows a cell's dimension members in the member view, one "dimension: number
     * name" line per member; null when the cell has no member.
     */
    public static String getMemberMessage(long modelId, Cell cell) {
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members == null || members.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IDimMember member : members) {
            if (member == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (member.getDimension() != null) {
                sb.append(member.getDimension().getName()).append(": ");
            }
            sb.append(member.getNumber()).append(' ').append(member.getName());
        }
        return sb.toString();
    }

    /**
     * The area the template's data areas have in common, when they all put the same dimensions on
     * their rows and columns: the first area, with those dimension numbers (rows, then columns)
     * in a list the caller may extend; null when the template has no area or its areas differ.
     */
    public static Pair<AreaRangeEntry, List<String>> getCommonAreaRangeEntry(TemplateModel template) {
        List<String> common = null;
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            List<String> dims = new ArrayList<>(8);
            area.getRowDimEntries().forEach(entry -> dims.add(entry.getDimension().getNumber()));
            area.getColDimEntries().forEach(entry -> dims.add(entry.getDimension().getNumber()));
            if (common != null && !common.equals(dims)) {
                return null;
            }
            common = dims;
        }
        return common == null ? null : Pair.onePair(template.getAreaRangeEntries().get(0), common);
    }
}
