package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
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

    /**
     * The area of the sheet (its header rows and columns included) that the cell lies in; null
     * when none does.
     */
    public static PositionInfo getOverlapPosition(int r, int c, SpreadManager sm) {
        return sm.getInAreaPositionByRow(r, c);
    }

    /**
     * The order of the report list rows: by org then template, or (entityFirst false) by template
     * then org.
     */
    public static String getListEntryOrderBy(boolean entityFirst) {
        return entityFirst ? "entity.dseq,template.sequence,template.number" : "template.sequence,template.number,entity.dseq";
    }

    /**
     * The report list rows grouped for opening, one group per window: by org when opened from the
     * org tab (its templates become the tabs), else by template; groups keep the rows' order.
     */
    public static java.util.LinkedHashMap<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> groupTemplate(
            java.util.List<kd.bos.dataentity.entity.DynamicObject> rows, boolean byEntity) {
        java.util.LinkedHashMap<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> groups = new java.util.LinkedHashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            long key = row.getLong(byEntity ? "entity.id" : "template.id");
            groups.computeIfAbsent(key, k -> new java.util.ArrayList<>(8)).add(row);
        }
        return groups;
    }
}
